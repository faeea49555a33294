package de.pelsavia.framework.module.ereader.data;

import android.content.Context;

import de.pelsavia.framework.module.ereader.ui.Loader;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;

import java.io.File;

/**
 * Helps to generate the image, which will be displayed in the edition overview
 * 
 */
public class PreviewGenerator extends BasicClass {

	/**
	 * Generate the preview image
	 * 
	 * @param context
	 *            The context
	 * @param url
	 *            The url of the preview, which should be generated
	 * @param preview
	 *            The preview file.
	 * @param idOfPaper
	 *            The id of paper
	 * @param loader
	 *            The loader
	 */
	public void generate(Context context, String url, File preview,
			int idOfPaper, Loader loader) {
		// Without a URL or a target file, no thread is started.
		if (url == null || preview == null) {
			getLogger().panic(
					"Konnte kein Preview generieren, "
							+ "da Initialisierung fehlschlug.");
			return;
		}
		PreviewGeneratorTask previewGeneratorTask = new PreviewGeneratorTask(
				context, url, preview, loader, idOfPaper);
		// This returns at once; the download and encoding run on a separate thread.
		new Thread(previewGeneratorTask).start();
	}

	/**
	 * Threaded class, which downloads the preview image.
	 * 
	 * 
	 */
	class PreviewGeneratorTask implements Runnable {

		/** The context. */
		private final Context context;
		
		/** The e paper id. */
		private int ePaperId = 0;

		/** The preview. */
		private File preview = null;

		/** The url. */
		private String url = "";

		/** The loader. */
		private Loader loader = null;

		/** The name of preview. */
		private String nameOfPreview = "";

		/**
		 * The constructor.
		 * 
		 * @param context
		 *            The context
		 * @param url
		 *            The url of the preview, which should be generated
		 * @param preview
		 *            The preview file.
		 * @param loader
		 *            The loader
		 * @param ePaperId
		 *            The id of paper
		 */
		PreviewGeneratorTask(Context context, String url, File preview,
				Loader loader, int ePaperId) {
			this.context = context;
			this.url = url;
			this.preview = preview;
			this.loader = loader;
			this.ePaperId = ePaperId;
			// The download is saved under this name in the epaper data directory. The Base64 step
			// reads preview itself, so both must name the same file.
			this.nameOfPreview = preview.getName();
		}

		/**
		 * Downloads the preview image and saves it Base64-encoded into a
		 * string file.
		 */
		public void run() {
			try {
				new HttpRequest().getFile(this.url,
						new EpaperDirFactory(this.context)
								.getEpaperDataPath(this.ePaperId),
						this.nameOfPreview, null, null);
			} catch (Exception e) {
				getLogger().error("Fehler beim Erstellen des Previewbildes.");
				getLogger().error(e);
			}
			// This runs even if the download threw, and encodes whatever file is present.
			new FileSystemHelper().saveFileAsBase64EncodedString(this.preview,
					new EpaperDirFactory(this.context)
							.getPreviewStringFile(this.ePaperId));
			// The loader is optional; without one, no toast is shown.
			if (this.loader != null) {
				this.loader.showToastToUser();
			}
		}
	}
}
