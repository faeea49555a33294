/*
 * Splits one page into a grid of image views, queues a render task per tile through Weaver, and
 * shows each finished bitmap in its view with Glide. A pass begins in render: the VisibleFrame
 * stage queues the unrendered tiles inside the visible grid, and each task reports back through
 * onPatchRendered, which lowers the pending count. When the count reaches zero, the controller
 * moves on to the Neighbours stage and then to Done. Incoming page data is merged into one stored
 * PageData, and the grid is rebuilt when the zoom has changed. View work is handed to Poster,
 * while reset, clearGrid and recycleNonadjacentBitmaps drop tiles and their images.
 */
package de.pelsavia.framework.module.ereader.nativeApi;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.annimon.stream.Stream;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.pelsavia.framework.core.analytics.Logger;
import de.pelsavia.framework.module.ereader.data.PageData;
import de.pelsavia.framework.module.ereader.data.PatchData;
import de.pelsavia.framework.module.ereader.render.PatchRenderCallback;
import de.pelsavia.framework.module.ereader.render.PatchRenderTask;
import de.pelsavia.framework.module.ereader.utility.CpuCoreCounter;
import de.pelsavia.framework.utility.Weaver;

import java.util.ArrayList;
import java.util.List;

import needle.Needle;

public class PatchViewController implements PatchRenderCallback
{

	/**
	 * Indexed as [column][row]. It starts with length 0, so the first initGridIfNecessary builds
	 * it. Slots can become null after a recycle or clear, and whole columns can become null after
	 * clearGrid.
	 */
	OpaqueImageView[][] grid = new OpaqueImageView[0][0];

	private PageData pageData;
	/**
	 * Gates all rendering. A VisibleFrame render sets it back to true, and while it is false,
	 * callbacks reset the controller instead of showing tiles.
	 */
	boolean shouldRender;
	
	private long startTime;
	private List<Long> renderingDurations = new ArrayList<>();

	public enum RenderStatus { VisibleFrame, Neighbours, Done }
	
	RenderStatus renderStatus = RenderStatus.VisibleFrame;
	/**
	 * Tasks queued in the current stage. It is lowered once per callback whose page data still
	 * matches, and zero triggers the next stage.
	 */
	private int pendingPatchCount = 0;
	private final IPageView iPageView;
	/**
	 * Scale of the last accepted render, compared by isDuplicateRendering. It starts at 0.
	 */
	private float lastScale = 0;

	public PatchViewController(IPageView iPageView) 
	{
		this.iPageView = iPageView;
	}

	// ===================================
	// == Grid management
	// ===================================

	void setShouldRender(boolean shouldRender) 
	{
		this.shouldRender = shouldRender;
	}

	/**
	 * Integer mean in milliseconds of all recorded passes, or 0 before any pass. For example,
	 * durations 120, 130 and 131 give 381 / 3 = 127.
	 */
	private long averageRenderingDuration()
	{
		// A one-element array lets the lambda add to the sum.
		long[] sum = {0};
		Stream.of(renderingDurations)
				.forEach(duration -> sum[0] += duration);

		return renderingDurations.size() > 0 ? sum[0] / renderingDurations.size() : 0;
	}

	void initGrid()
	{
		clearGrid();
		getLogger().verbose("::initGrid");
		// Sized from the current page data. When no activity is available, initPatch returns null
		// and the slots stay null.
		grid = new OpaqueImageView[pageData().columns()][pageData().rows()];

		for(int column = 0; column < grid.length; column++)
		{
			for(int row = 0; row < grid[column].length; row++)
			{
				grid[column][row] = initPatch();
			}
		}
	}

	/**
	 * True when the column array exists and both indices are below the grid's lengths. A slot that
	 * is in range can still hold null, so callers check the view as well.
	 */
	private boolean gridContains(int column, int row)
	{
		boolean ret = grid != null 
				&& grid.length > column 
				&& grid[column] != null
				&& grid[column].length > row;
		
		if(!ret) getLogger().info(":: grid[" + column + "][" + row + "] existiert nicht!");
		return ret;
	}

	/**
	 * Merges the new data and rebuilds the grid only while rendering is allowed. It then positions
	 * every tile of each non-null column, and layoutPatch creates views for empty slots.
	 */
	public void layoutGrid(PageData data)
	{
		getLogger().debug("::layoutGrid");
		if(shouldRender && data != null)
		{
			setPageData(data);
			initGridIfNecessary();
		}

		if(grid == null) return;

		for(int column = 0; column < grid.length; column++)
		{
			if(grid[column] == null) continue;

			for(int row = 0; row < grid[column].length; row++)
			{
				layoutPatch(column, row);
			}
		}
	}

	/**
	 * Returns null when there is no activity. The posted block drops any image Glide holds for the
	 * view before it is used.
	 */
	private OpaqueImageView initPatch()
	{
		OpaqueImageView ret = null;
		Activity activity = activity();

		if(activity != null)
		{
			ret = new OpaqueImageView(activity);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, 0);
			ret.setLayoutParams(params);
			ret.setPadding(0, 0, 0, 0);
			ret.setScaleType(ImageView.ScaleType.FIT_XY);

			final OpaqueImageView finalRet = ret;
			Poster.post(() -> {
				if(!activity.isDestroyed())
				{
					if(finalRet.getDrawable() != null)
					{
						Glide.with(activity).clear(finalRet);
						getLogger().debug("::initPatch -> clear view");
					}
				}
			});

			// A new view starts unrendered, so shouldRenderCell selects it in the next pass.
			ret.setRendered(false);
		}

		return ret;
	}

	// ===================================
	// == Rendering
	// ===================================

	public void render(PageData data, RenderStatus renderStatus)
	{
		// Entry point for each stage. Any early exit still reports Done, so the page view is never
		// left waiting for a result.
		getLogger().debug("::render -> renderStatus:" + renderStatus + ", scale: " + data.scale());

		if(renderStatus == RenderStatus.VisibleFrame)
		{
			shouldRender = true;
		}

		if(iPageView != null)
		{
			if(isDuplicateRendering(data, renderStatus) || !shouldRender)
			{
				getLogger().debug("::render -> isDuplicateRendering or !shouldRender. shouldRender: " + shouldRender);
				iPageView.onPatchesRendered(RenderStatus.Done);
				return;
			}
		}

		lastScale = data.scale();
		this.renderStatus = renderStatus;

		// Only the VisibleFrame stage takes in new page data and empties the task queue for that
		// scale. The Neighbours stage reuses the stored data.
		if(renderStatus == RenderStatus.VisibleFrame)
		{
			setPageData(data);
			cancelAndClearTasks(data.scale());
		}

		if(renderStatus != RenderStatus.Done)
		{
			initGridIfNecessary();
			this.pendingPatchCount = assembleRenderTasks();
			getLogger().debug("::render -> assembled render tasks. pendingPatchCount: " + this.pendingPatchCount);
		}
		else
		{
			// Done queues nothing more, so the count is zeroed, leftover tasks are cleared and
			// Done is posted to the page view.
			this.pendingPatchCount = 0;
			cancelAndClearTasks(data.scale());

			if(iPageView != null) Poster.post(() -> iPageView.onPatchesRendered(renderStatus));
		}
	}

	/**
	 * A VisibleFrame request counts as a repeat when the frame and scale are unchanged and tasks
	 * are still queued. In that case the queued tasks already cover the request.
	 */
	private boolean isDuplicateRendering(PageData data, RenderStatus renderStatus)
	{
		return renderStatus == RenderStatus.VisibleFrame
				&& !pageData().hasFrameChanged(data)
				&& data.scale() == lastScale
				&& Weaver.hasPatchTasks();
	}

	/**
	 * Stages advance VisibleFrame to Neighbours to Done, and Done stays Done.
	 */
	private RenderStatus getNextRenderStatus()
	{
		RenderStatus ret;

		switch(renderStatus)
		{
			case VisibleFrame: ret = RenderStatus.Neighbours;
				break;
			case Neighbours: ret = RenderStatus.Done;
				break;
			case Done:
			default:
				ret = RenderStatus.Done;
				break;
		}

		return ret;
	}

	private void logRenderStart()
	{
		getLogger().debug("Starte Rendering. Threads: " + pageData().threads()
				+ ", Kacheln: " + pageData().columns() + "*" + pageData().rows()
				+ ", Kerne: " + CpuCoreCounter.getCount() + ", RenderStatus: " + renderStatus);

		getLogger().debug("Größe der PageView: " + pageData().width() + ", " + pageData().height());
		getLogger().debug("Sichtbarer Bereich: " + pageData().visibleGrid().toShortString());
		getLogger().debug("Benachbarter Bereich: " + pageData().extendedVisibleGrid().toShortString());
		// Start of the pass, which logRenderingResults measures against.
		startTime = System.currentTimeMillis();
	}

	/**
	 * Visits every cell of the page and returns how many tasks this pass queued. If an exception
	 * occurs, the count reached so far is returned.
	 */
	int assembleRenderTasks()
	{
		getLogger().debug("::assembleRenderTasks");

		int ret = 0;

		try
		{
			if(renderStatus != RenderStatus.Done)
			{
				for(int column = 0; column < pageData().columns(); column++)
				{
					for(int row = 0; row < pageData().rows(); row++)
					{
						int count = handleCell(ret, column, row);
						// A count going from 0 to 1 means the first task of this pass was just
						// queued, so the start time is taken once per pass.
						if(count == 1 && ret == 0) logRenderStart();
						ret = count;
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(e);
		}

		return ret;
	}

	/**
	 * Three cases apply. A cell in the extended grid that needs rendering gets a task. A cell in
	 * the extended grid that is rendered or out of stage is only logged. A cell outside the
	 * extended grid is marked unrendered and has its image cleared.
	 */
	private int handleCell(int ret, int column, int row)
	{
		final OpaqueImageView view = gridContains(column, row) ? grid[column][row] : null;

		if(view != null && pageData().extendedVisibleGrid().contains(column, row))
		{
			if(shouldRenderCell(column, row, view) && !pageData.hasZoomChanged())
			{
				ret = addRenderTask(ret, column, row);
			}
			else
			{
				getLogger().verbose("PATCH [" + column + "][" + row + "] BEREITS GERENDERT ODER NACHBAR. view.isRendered: "
						+ view.isRendered() + ", visible Grid:"
						+ pageData().visibleGrid().toString() + " contains PATCH: "
						+ pageData().visibleGrid().contains(column, row));
			}
		}
		else if(view != null)
		{
			// Marking the view unrendered lets a later pass render it again once it is back in
			// range.
			view.setRendered(false);
			final Activity activity = activity();

			Poster.post(() -> {
				if(activity != null && !activity.isDestroyed())
				{
					Glide.with(activity).clear(view);
				}
			});

			getLogger().verbose("PATCH [" + column + "][" + row + "] IST NICHT SICHTBAR.");
		}

		return ret;
	}

	/**
	 * Only unrendered views qualify. VisibleFrame picks cells of the visible grid, Neighbours
	 * picks cells next to it, and Done picks none.
	 */
	private boolean shouldRenderCell(int column, int row, OpaqueImageView view)
	{
		if(!view.isRendered())
		{
			switch (renderStatus)
			{
				case VisibleFrame:
				{
					return pageData().visibleGrid().contains(column, row);
				}
				case Neighbours:
				{
					return pageData().isNeighbourOfVisibleGrid(column, row);
				}
				default:
				{
					return false;
				}
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * ret is the running task count and is raised before the key is built. For example, at scale
	 * 1.5 scaleKey is 1500, so the third task's key is 1500 * 3 = 4500, and the logged key %
	 * scaleKey is 0.
	 */
	private int addRenderTask(int ret, int column, int row)
	{
		// During a zoom change, no task is added and the count is returned unchanged.
		if(pageData.hasZoomChanged()) return ret;

		ret++;
		String uri = pageData().uri();
		int scaleKey = (int)(pageData.scale() * 1000.0f);
		int key = scaleKey * ret;

		PatchData patchData = new PatchData.Builder()
				.key(key)
				.parentUri(uri)
				.coords(column, row)
				.parentSize(pageData().width(), pageData().height())
				.frame(pageData().getPatchFrame(column, row))
				.scale(pageData().scale())
				.build();

		getLogger().debug("scaleKey: " + scaleKey + ", patchData.key: " + patchData.key + " data.key%scaleKey: " + (patchData.key%scaleKey) + ", scale: " + pageData.scale());

		if(activity() != null)
		{
			Weaver.add(new PatchRenderTask(this, patchData));

			getLogger().verbose("PATCH [" + column + "][" + row + "] ZU RENDER TASKS HINZUGEFÜGT.");
			getLogger().debug("::addRenderTask -> tasks count: " + Weaver.patchQueueSize());
		}

		return ret;
	}

	private Logger getLogger()
	{
		return Logger.getLogger(this);
	}

	/**
	 * Rebuilds when the zoom changed or the grid is missing or empty, but only while rendering is
	 * allowed. Clearing the zoom flag afterwards stops the next call from rebuilding again.
	 */
	void initGridIfNecessary()
	{
		if(pageData().hasZoomChanged() || grid == null || grid.length == 0)
		{
			if(shouldRender)
			{
				initGrid();
				pageData().setHasZoomChanged(false);
			}
		}
	}

	/**
	 * The first data is stored as given, and later data is merged into that same instance through
	 * update. Null is ignored.
	 */
	void setPageData(PageData pageData)
	{
		if(pageData != null)
		{
			if(this.pageData == null)
			{
				this.pageData = pageData;
			}
			else
			{
				pageData().update(pageData);
			}
		}
	}

	PageData pageData()
	{
		// Without stored data, a fresh default PageData is built on every call, so changes made to
		// it are not kept.
		return pageData != null ? pageData : new PageData.Builder().build();
	}

	private void cancelAndClearTasks(float scale)
	{
		getLogger().debug("::cancelAndClearTasks");
		Weaver.clearPatchQueue(scale);
	}

	// ====================================
	//  == On rendering status updates
	// ====================================

	@Override
	public void onPatchRendered(PatchData data, Throwable exception)
	{
		// reset viewController if this object is no longer in use by the PageView
		if(this.pageData == null || !shouldRender)
		{
			getLogger().verbose("*********************************** \n ::onPatchRendered, pageData: "
					+ this.pageData + ", shouldRender: " + shouldRender + " → PatchViewController.reset()");
			reset();
			return;
		}

		// A result made for older page data is dropped and its bitmap is recycled. The pending
		// count is not lowered for it.
		if(data.hasPageDataChanged(pageData()))
		{
			if(data.bitmap != null)
			{
				data.bitmap.recycle();
				data.bitmap = null;
			}

			getLogger().debug("Page data has changed, won't display " + getPatchName(data)
					+ ". old scale: " + data.scale + ", new scale: " + pageData().scale());

			return;
		}

		pendingPatchCount--;

		try
		{
			// Tiles are shown only above scale 1 and while a grid exists and rendering is allowed.
			if(grid.length > 0 && pageData != null && pageData.scale() > 1 && shouldRender)
			{
				if(exception == null)
				{
					updatePatch(data);
				}
				else
				{
					// On a failed render, images outside the extended grid are freed and the same
					// patch is queued again.
					recycleNonadjacentBitmaps();

					if(activity() != null)
					{
						Weaver.add(new PatchRenderTask(this, data));
					}
				}

				if(pendingPatchCount == 0)
				{
					logRenderingResults();

					// If the scale changed after the task was queued, the stage is kept, so the
					// following render repeats it at the new scale.
					RenderStatus nextRenderStatus = pageData.scale() == data.scale
							? getNextRenderStatus()
							: renderStatus;

					// Done is reported by render itself.
					if(iPageView != null && pageData.scale() == data.scale && nextRenderStatus != RenderStatus.Done)
					{
						Poster.post(() -> iPageView.onPatchesRendered(nextRenderStatus));
					}

					render(pageData, nextRenderStatus);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure here empties the queue and drops all tile images.
			cancelAndClearTasks(data.scale);
			recycleBitmaps();
			getLogger().error(e);
		}
	}

	private String getPatchName(PatchData data)
	{
		return "PATCH [" + data.column + "][" + data.row + "]";
	}

	@Override
	public void onShouldClearMemory()
	{
		recycleNonadjacentBitmaps();
	}

	/**
	 * Each cell outside the extended grid has its image cleared, its view removed from the page
	 * and its slot emptied, all inside a posted block.
	 */
	private void recycleNonadjacentBitmaps()
	{
		getLogger().debug("::recycleNonadjacentBitmaps -> clearing data");

		for(int column = 0; column < pageData().columns(); column++)
		{
			for(int row = 0; row < pageData().rows(); row++)
			{
				if(!pageData().extendedVisibleGrid().contains(column, row))
				{
					if(gridContains(column, row))
					{
						final int clearColumn = column;
						final int clearRow = row;
						final OpaqueImageView view = grid[column][row];

						Poster.post(() -> {
							Activity activity = activity();

							if (activity != null && !activity.isDestroyed() && view != null)
							{
								Glide.with(activity).clear(view);
								view.setRendered(false);
							}

							if (iPageView != null)
							{
								iPageView.removeView(view);
							}

							// The slot is nulled inside the posted block, after the view has been
							// removed, unless reset or a new grid has replaced it meanwhile. Later
							// passes skip null slots until layoutPatch or initGrid fills them.
							if (gridContains(clearColumn, clearRow) && grid[clearColumn][clearRow] == view)
							{
								grid[clearColumn][clearRow] = null;
							}
						});
					}
				}
			}
		}
	}

	/**
	 * The view is looked up again inside the posted block, because the grid may have been rebuilt
	 * in the meantime. If the patch cannot be shown, its bitmap is recycled on a background thread
	 * and the view is cleared.
	 */
	private void updatePatch(PatchData data)
	{
		final Activity activity = activity();
		Poster.post(() -> {
			OpaqueImageView view = gridContains(data.column, data.row) ? grid[data.column][data.row] : null;

			if(!data.isCanceled && pageData != null && view != null && shouldRender)
			{
				if(activity != null && !activity.isDestroyed())
				{
					view.requestLayout();
					Glide.with(activity)
							.load(data.bitmap)
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.skipMemoryCache(true)
							.fitCenter()
							.into(view);
				}

				// The view is removed before it is added, so a view that is already attached is
				// not added a second time.
				iPageView.removeView(view);
				iPageView.addView(view);
				view.setVisibility(View.VISIBLE);
				view.setRendered(true);
				logPatchData(data);
			}
			else
			{
				Needle.onBackgroundThread().execute(() -> {
					if(data.bitmap != null)
					{
						data.bitmap.recycle();
						data.bitmap = null;
					}
				});

				Poster.post(() -> {
					if(view != null && activity != null && !activity.isDestroyed())
					{
						Glide.with(activity).clear(view);
					}
				});
			}
		});
	}

	/**
	 * The frame comes from the page data, and an empty slot gets a new view before it is laid out.
	 */
	private void layoutPatch(int column, int row)
	{
		Rect frame = pageData().getPatchFrame(column, row);

		if(!gridContains(column, row)) return;

		OpaqueImageView view = grid[column][row];

		if(view == null)
		{
			view = grid[column][row] = initPatch();
		}

		if(view != null)
		{
			view.layout(frame.left, frame.top, frame.right, frame.bottom);
		}
	}

	private void logPatchData(PatchData data)
	{
		Needle.onBackgroundThread().execute(() -> {

			OpaqueImageView view = gridContains(data.column, data.row) ? grid[data.column][data.row] : null;

			if(view != null)
			{
				String logText = !data.isCanceled
						? " GERENDERT. View: " + view.getWidth() + "*" + view.getHeight() + " | " + view.getLeft() + ", " + view.getTop() + ", " + view.getRight() + ", " + view.getBottom()
						+ " --- patch data frame: " + data.frame.toShortString() + "isRendered: " + view.isRendered()
						: " ABGEBROCHEN!";
				getLogger().verbose(getPatchName(data) + logText);

				if(data.bitmap != null && !data.isCanceled)
				{
					Logger.getLogger(this).verbose("BITMAP MAßE: " + data.bitmap.getWidth() + "*" + data.bitmap.getHeight());
				}
			}

		});
	}

	private void logRenderingResults()
	{
		// Measured from the start time set by logRenderStart. The per-tile figure is the average
		// divided by pageData().threads().
		long duration = System.currentTimeMillis() - startTime;
		renderingDurations.add(duration);
		getLogger().debug("***********************************\nRendering #" + renderingDurations.size() + " -> Dauer: " + duration + "ms");
		getLogger().debug("Durchschnitt: " + averageRenderingDuration() + "ms"
				+ ", pro Kachel: " + (averageRenderingDuration() / pageData().threads()) + "ms"
				+ ", Anzahl der parallelen Threads: " + pageData().dynamicFrames());
	}

	// ===========================
	//  == Clean up
	// ===========================

	public void reset()
	{
		// After a reset, pageData() returns a default instance, and queued tasks are cleared with
		// scale 0.
		this.pendingPatchCount = 0;
		hide();
		pageData = null;
		cancelAndClearTasks(0);
		clearGrid();
	}

	/**
	 * Each view's image is cleared in a posted block, using Glide when the activity is alive and
	 * view.clear otherwise. Each view is also removed from the page. Its slot and then its whole
	 * column are set to null, and the grid array itself keeps its length.
	 */
	private void clearGrid()
	{
		try
		{
			getLogger().debug("::clearGrid -> clearing data");

			if(grid == null) return;

			for (int column = 0; column < grid.length; column++)
			{
				try
				{
					if (grid[column] == null) continue;

					for (int row = 0; row < grid[column].length; row++)
					{
						try
						{
							OpaqueImageView view = grid[column][row];

							if (view != null)
							{
								Poster.post(() -> {
									Activity activity = activity();

									if (activity != null && !activity.isDestroyed())
									{
										Glide.with(activity).clear(view);
									}
									else
									{
										view.clear();
									}
								});

								view.setRendered(false);

								Poster.post(() -> {
									if (iPageView != null)
									{
										iPageView.removeView(view);
									}
								});

								grid[column][row] = null;
							}
						}
						catch (Exception e)
						{
							getLogger().error(e);
						}
					}

					grid[column] = null;
				}
				catch (Exception e)
				{
					getLogger().error(e);
					return;
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(e);
		}
	}

	/**
	 * Marks every tile unrendered right away and drops its image in a posted block. The views stay
	 * in the grid.
	 */
	void recycleBitmaps()
	{
		if(grid != null)
		{
			patches()
					.forEach(view -> {
				if(view != null)
				{
					view.setRendered(false);
					Activity activity = activity();

					Poster.post(() -> {
						if(activity != null && !activity.isDestroyed())
						{
							Glide.with(activity).clear(view);
							view.setImageBitmap(null);
							getLogger().debug("::recycleBitmaps");
						}
					});
				}
			});
		}
	}

	private Activity activity()
	{
		// Taken from the page view on each call. A null activity is logged, and callers skip their
		// Glide work in that case.
		Activity ret = iPageView.getActivity();

		if(ret == null)
		{
			getLogger().info("activity == null!");
		}

		return ret;
	}

	public void show()
	{
		setPatchVisibilites(true);
	}

	public void hide()
	{
		setPatchVisibilites(false);
	}

	private void setPatchVisibilites(boolean show)
	{
		getLogger().debug("::setPatchVisibilites. show: " + show);

		// INVISIBLE hides the tiles but keeps their layout positions.
		Poster.post(() -> {
			patches()
					.forEach(view -> {
						if (view != null)
						{
							view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
						}
						else
						{
							getLogger().verbose("::setPatchVisibily -> VIEW IS NULL!");
						}
					});
		});
	}

	Stream<OpaqueImageView> patches()
	{
		// Skips null columns, but null views inside a column are still passed on, so callers check
		// each view.
		return Stream.of(grid)
				.withoutNulls()
				.flatMap(column -> Stream.of(column));
	}

}
