package de.pelsavia.framework.module.ereader.data;

import de.pelsavia.framework.module.brochure.BrochureDownloader;
import de.pelsavia.framework.module.ereader.activity.EreaderActivity;
import de.pelsavia.framework.module.ereader.ui.DownloadNotification;
import de.pelsavia.framework.module.ereader.ui.Ereader;
import de.pelsavia.framework.module.push.autodownload.Downloader;
import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.FileSystemHelper;
import de.pelsavia.framework.utility.SharedPrefsController;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.framework.utility.web.webservice.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Threaded class, which downloads the pdfs for a choseen edition
 * 
 */
public class PdfDownloadTask extends BasicClass implements Runnable {

	/** The pdf urls. */
	private TreeMap<Integer, String> pdfUrls = null;

	/** The path of pdf. */
	private String pathOfPdf = "";

	/** The id of notification. */
	private int idOfNotification = 0;

	/** The ereader. */
	private Ereader ereader = null;

	/** The was thread stopped. */
	private volatile boolean wasThreadStopped = false;

	/** The download notification. */
	private DownloadNotification downloadNotification = null;

	/** The counter. */
	private int counter = 5;

	/** The current. */
	private int current = 0;

	/** The last. */
	private int last = 0;

	/**
	 * Generates the download notification
	 * 
	 * @param cur
	 *            Number of already downloaded pages
	 * @param max
	 *            The max.
	 */
	private void makeProgressNotification(int cur, int max) {
		// The notification is built only on the first call. run() calls this with (0, 0) before
		// any page is fetched, so it shows before the first download, with a start value of 5 out
		// of 100.
		if (downloadNotification == null) {
			downloadNotification = new DownloadNotification(
					this.ereader.getContext());
			downloadNotification
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setContentTitle(
							"Lade PDF für "
									+ this.ereader.getCreator().getEpaper()
											.getEpaperData().getEdition())
					.setContentText("Download-Prozess läuft").setTicker("")
					.setPendingIntent(
							SystemInterface.getPendingIntentToResumeToActivity(
									this.ereader.getActivity(),
									EreaderActivity.class))
					.setMaxProgress(100).setProgress(this.counter)
					.setId(this.idOfNotification)
					.adjust(this.ereader.getContext());
		}
		// The bar advances when the page count reaches the current threshold. The threshold then
		// moves up by 5 (5, 10, 15 …), so each step is reported once.
		if (cur >= this.counter && cur <= max) {
			downloadNotification.setProgress(this.counter).setMaxProgress(max)
					.adjust(this.ereader.getContext());
			this.counter += 5;
		}
	}

	/**
	 * The constructor.
	 * 
	 * @param ereader
	 *            The Ereader
	 * @param pathOfPdf
	 *            The path of pdf
	 * @param current
	 *            The current
	 * @param last
	 *            The last
	 */
	public PdfDownloadTask(Ereader ereader, String pathOfPdf, int current,
			int last) {
		this.ereader = ereader;
		this.pdfUrls = this.ereader.getCreator().getEpaper().getEpaperData()
				.getPdfUrl();
		this.pathOfPdf = pathOfPdf;
		this.current = current;
		this.last = last;
		// The epaper id is reused as the notification id, so run() and stop() cancel the same
		// notification.
		this.idOfNotification = this.ereader.getCreator().getEpaper().getId();
	}

	/**
	 * Downloads the PDF and renders the cache pictures
	 */
	public void run() {
		// If every PDF is already present, nothing is downloaded and no notification is shown.
		if (this.ereader.getCreator().checkPdfs(this.ereader.getContext())) {
			return;
		}
		makeProgressNotification(0, 0);
		this.ereader.getLoader().init(this.ereader.getActivity());
		this.ereader.getLoader().setDownloadProgress(0);
		File path = new File(this.pathOfPdf);
		FileSystemHelper fs = new FileSystemHelper();
		fs.mkdirs(path);
		// The visible page goes first, then the pages after it, then it wraps round to page 1.
		ArrayList<Integer> pdfIdList = getPdfIds(this.current, this.last);
		for (Integer i : pdfIdList) {
			downloadPage(path, i);
		}
		SystemInterface.cancelNotification(this.ereader.getActivity(),
				this.idOfNotification);
		// The cache pictures are rendered only once all PDFs are present. A gap caused by stop()
		// is not logged.
		if (!this.ereader.getCreator().checkPdfs(this.ereader.getContext())) {
			if (!this.wasThreadStopped) {
				getLogger().error("Es fehlen noch PDFs");
			}
		} else {
			this.ereader.renderMissingCacheFiles();
		}
		int id = this.ereader.getCreator().getEpaper().getId();
		// Every step from here on is skipped once stop() has set the flag.
		if (!this.wasThreadStopped) {
			String epaperPath = new EpaperDirFactory(this.ereader.getContext())
					.getEpaperBasePath(id);
			SharedPrefsController.getInstance().writeEpaperPath(id, epaperPath);
		}
		if (!this.wasThreadStopped) {
			PreviewGenerator previewGenerator = new PreviewGenerator();
			// The thumbnail stored under key 1 is used as the preview source.
			previewGenerator.generate(
					this.ereader.getContext(),
					this.ereader.getCreator().getEpaper().getEpaperData()
							.getThumbUrl().get(1),
					new EpaperDirFactory(this.ereader.getContext())
							.getPreviewImage(id), id, this.ereader.getLoader());
		}
		if (!this.wasThreadStopped) {
			new BrochureDownloader().load(this.ereader.getContext(),
					this.ereader.getBrochures(), this.ereader);
			new Downloader(this.ereader.getContext(), id, "epaperDownload")
					.subscribeEpaperUpdate();
		}
	}

	/**
	 * Downloads one page.
	 * 
	 * @param path
	 *            The path, where the pdf should be saved
	 * @param page
	 *            The pdf id
	 */
	private void downloadPage(File path, final int page) {
		if (!this.wasThreadStopped) {
			// Progress is measured before this page is requested, so it reflects the files present
			// up to the previous page.
			refreshDownloadProgress();
			File f = new File(path, page + ".pdf");
			// A zero-length file counts as missing and is fetched again.
			if (!f.exists() || f.length() == 0) {
				try {
					if (!this.wasThreadStopped) {
						getLogger().debug(
								"::downloadPage -> new HttpRequest().getPdfFile(), page: "
										+ page);
						new HttpRequest().getPdfFile(this.pdfUrls.get(page),
								path.getAbsolutePath(), page, this.ereader,
								result -> this.ereader.onPdfPageDownloaded(page));
					}
				} catch (Exception e) {
					getLogger().error(e);
				}
			}
		}
	}

	/**
	 * Counts the amount of pdfs already downloaded.
	 */
	private void refreshDownloadProgress() {
		int numberOfCurrentIndices = new FileSystemHelper()
				.getFileNumberInDir(this.pathOfPdf);
		int max = this.pdfUrls.size();
		// Every file in pathOfPdf is counted, e.g. 12 files with 40 URLs gives 12 / 40 * 100 = 30.
		int progress = (int) (((float) numberOfCurrentIndices / max) * 100);
		this.ereader.getLoader().setDownloadProgress(progress);
		makeProgressNotification(numberOfCurrentIndices, max);
	}

	/**
	 * Gets the pdf ids.
	 * 
	 * @param current
	 *            The begin
	 * @param last
	 *            The end
	 * @return The pdf ids
	 */
	private ArrayList<Integer> getPdfIds(int current, int last) {
		ArrayList<Integer> pdfIds = new ArrayList<Integer>();
		// Example: current = 3, last = 5 gives 3, 4, 5, 1, 2. If current > last, only 1 ..
		// current-1 remain.
		for (int i = current; i <= last; i += 1) {
			pdfIds.add(Integer.valueOf(i));
		}
		if (current > 1) {
			for (int i = 1; i < current; i += 1) {
				pdfIds.add(Integer.valueOf(i));
			}
		}
		return pdfIds;
	}

	/**
	 * Stops the progress.
	 */
	void stop() {
		SystemInterface.cancelNotification(this.ereader.getContext(),
				this.idOfNotification);
		// The flag is only read before each page and before the follow-up steps in run().
		this.wasThreadStopped = true;
	}

}
