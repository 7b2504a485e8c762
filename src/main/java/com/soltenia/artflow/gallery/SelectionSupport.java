/*
 * Connects the recyclerview-selection library to the gallery's RecyclerView and adds moving of
 * selected items into folders by drag and drop. The key provider and details lookup turn touches
 * and adapter positions into stable Long keys. GalleryListener watches the tracker to start or
 * finish the action mode and show or hide the check marks, and it starts drags and handles their
 * events. Item decorations draw the check marks, the implode effect at drag start and the
 * highlighted drop folder, while AutoScroller scrolls near the list edges. The outer fields
 * tracker, recyclerView and checkDecoration are shared by all inner classes, so they must be
 * assigned before any callback runs.
 */
package com.soltenia.artflow.gallery;

import static androidx.recyclerview.widget.RecyclerView.NO_POSITION;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.selection.FocusDelegate;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.ItemKeyProvider;
import androidx.recyclerview.selection.OnDragInitiatedListener;
import androidx.recyclerview.selection.OnItemActivatedListener;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.widget.RecyclerView;

import com.soltenia.artflow.FsUtils;
import com.soltenia.artflow.R;
import com.soltenia.artflow.gallery.GalleryActivity.GalleryAdapter;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Random;
import java.util.Set;

import util.DensityUtils;

/**
 * Groups all of the selection-specific support logic of
 * {@link GalleryActivity} into a single place.
 */
public final class SelectionSupport {

	/**
	 * Translucent black (alpha 96 of 255) used for the thin outline drawn around each card of the
	 * drag shadow.
	 */
	public static final int DRAG_SHADOW_COLOR = Color.argb(96, 0, 0, 0);

	/**
	 * Linear interpolation with t clamped to [0, 1], so callers may pass out-of-range factors on
	 * purpose: lerp(10, 20, 1.5f) gives 20 and lerp(10, 20, -0.5f) gives 10.
	 */
	public static float lerp(float a, float b, float t) {
		t = Math.min(1f, Math.max(0f, t));
		return a + t * (b - a);
	}

	/**
	 * Draws a circular check mark at the corner of every non-separator item while selection mode
	 * is on, scaled and faded by one shared visibility value from 0 to 1.
	 */
	public class SelectionCheckDecoration extends RecyclerView.ItemDecoration {

		public final ObjectAnimator visibilityAnimator;

		/**
		 * Last state requested through animateChecked, so repeated calls with the same value do
		 * not restart the animation.
		 */
		public boolean selected = false;
		public float visibility = 0;

		/**
		 * Each array is drawn in order, background first: a tinted circle, then a stroke border or
		 * a check mark.
		 */
		public final Drawable[] uncheckedDrawables;
		public final Drawable[] checkedDrawables;
		/**
		 * Item content scale; the check is placed at the corner of the scaled-down content rather
		 * than of the full item view.
		 */
		public final float dipScale;

		public SelectionCheckDecoration(@NonNull Context context) {
			uncheckedDrawables = new Drawable[] {
					loadCheckDrawable(context, R.drawable.ic_circle, R.color.gallery_check_back),
					loadCheckDrawable(context, R.drawable.ic_border, R.color.gallery_check_stroke) };
			checkedDrawables = new Drawable[] {
					loadCheckDrawable(context, R.drawable.ic_circle, android.R.color.white),
					loadCheckDrawable(context, R.drawable.ic_check, R.color.colorAccent) };
			dipScale = DensityUtils.getItemScale(context);
			visibilityAnimator = ObjectAnimator.ofFloat(this, "visibility", 1f);
		}

		/**
		 * Bounds are set to the intrinsic size because onDrawOver reads them to center the
		 * drawable and never sets them itself.
		 */
		public static Drawable loadCheckDrawable(@NonNull Context context,
		                                         @DrawableRes int resId,
		                                         @ColorRes int colorId) {
			Drawable d = AppCompatResources.getDrawable(context, resId);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			d = d.mutate(); // Prevent complete mirroring of color-tint between views
			DrawableCompat.setTint(d, ContextCompat.getColor(context, colorId));
			return d;
		}

		@Override
		public final void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
			// Nothing is drawn once the check marks have fully faded out.
			if (getVisibility() <= 0) {
				return;
			}
			GalleryAdapter adapter = (GalleryAdapter)parent.getAdapter();
			final int childCount = parent.getChildCount();
			for (int i = 0; i < childCount; ++i) {
				final View child = parent.getChildAt(i);
				final RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
				final int pos = viewHolder != null ? viewHolder.getAdapterPosition() : NO_POSITION;
				// Separators and holders with no adapter position get no check mark.
				if (NO_POSITION == pos || GalleryModel.GalleryEntry.EntryKind.SEPARATOR == adapter.getItemType(pos)) {
					continue;
				}
				// Inset matching the item's scaled-down content
				final float adj = (1f - dipScale);
				// Activated items, which the selection library marks as selected, get the checked
				// pair.
				final Drawable[] drawables = child.isActivated() ? checkedDrawables : uncheckedDrawables;
				Rect bounds = drawables[0].getBounds();
				c.save();
				// Steps run in order: move to the item's corner, inset by half the shrink on each
				// axis, scale about that point, then shift back by half the drawable so its center
				// sits on the corner. With dipScale 0.8 and a 200-px item the inset is 0.1 × 200 =
				// 20 px.
				c.translate(child.getX() + .5f, child.getY() + .5f);
				c.translate(adj * .5f * child.getWidth(), adj * .5f * child.getHeight());
				c.scale(getVisibility(), getVisibility());
				c.translate(-.5f * bounds.width(), -.5f * bounds.height());
				for (Drawable d : drawables) {
					// Fades with the same factor as the scale, so at visibility 0.5 the check is
					// half size and alpha 127.
					d.setAlpha((int)(255 * getVisibility()));
					d.draw(c);
				}
				c.restore();
			}
		}

		public final void animateChecked(boolean selected) {
			if (this.selected != selected) {
				this.selected = selected;
				if (selected) {
					visibilityAnimator.start();
				}
				else {
					visibilityAnimator.reverse();
				}
			}
		}

		@Keep
		public float getVisibility() {
			return visibility;
		}

		@Keep
		public void setVisibility(float visibility) {
			this.visibility = visibility;
			// Called by the animator on every frame; the list must redraw because decorations are
			// painted in its draw pass.
			recyclerView.postInvalidateOnAnimation();
		}
	}

	/**
	 * Selection observer and drag controller in one: it keeps the action mode in step with the
	 * tracker, starts drags of the selected items and handles the drag events of the list.
	 */
	public final class GalleryListener extends SelectionTracker.SelectionObserver<Long>
			implements OnItemActivatedListener<Long>, OnDragInitiatedListener, View.OnDragListener {

		public final AutoScroller autoScroller = new AutoScroller();

		/**
		 * Adapter position of the folder under the pointer during a drag, or NO_POSITION when the
		 * pointer is not over a folder.
		 */
		public int hoverPosition;
		public DropTargetDecoration dropTarget;

		@Override
		public final boolean onItemActivated(@NonNull ItemDetailsLookup.ItemDetails<Long> item, @NonNull MotionEvent e) {
			GalleryAdapter adapter = (GalleryAdapter)recyclerView.getAdapter();
			// A plain tap outside selection mode is handed to the adapter, whose return value
			// tells the library whether it was consumed.
			return adapter.onItemClick(item.getPosition());
		}

		@Override
		public final boolean onDragInitiated(@NonNull MotionEvent e) {
			ArrayList<Integer> positions = null;
			final GalleryAdapter adapter = (GalleryAdapter)recyclerView.getAdapter();
			final GalleryModel model = adapter.getModel();
			// Dragging is only allowed when there is no current folder or the relative gallery
			// path of the folder is null; otherwise positions stays null and false is returned.
			if (null == (null == model.currentFolder
					? null
					: FsUtils.getRelativeGalleryPath(model.getActivity(), model.getFolder()))) {
				final GalleryActivity activity = adapter.getGalleryActivity();
				View child = activity.recyclerView.findChildViewUnder(e.getX(), e.getY());
				if (null != child) {
					positions = activity.selection.getSelectedPositions();
					// The touched item leads the dragged stack
					Integer position = activity.recyclerView.getChildViewHolder(child).getAdapterPosition();
					positions.remove(position);
					positions.add(0, position);
					AbstractCollection<?> types = adapter.getModel().getKinds(positions);
					// Items of the current folder or folders cannot be dragged
					if (types.contains(GalleryModel.GalleryEntry.EntryKind.CURRENT)
							|| types.contains(GalleryModel.GalleryEntry.EntryKind.FOLDER)) {
						// Clearing positions cancels the drag, so the selection library gets false
						// back.
						positions = null;
					}
				}
			}
			if (null != positions) {
				Point shadowPoint = new Point((int) e.getRawX(), (int) e.getRawY());
				// No ClipData is sent; the dragged positions travel as local state, which onDrag
				// checks to ignore drags from elsewhere. Returning true tells the library the drag
				// was handled.
				ViewCompat.startDragAndDrop(
						recyclerView, null, new DragShadowBuilder(positions, shadowPoint), new DragItems(positions), 0);
				return true;
			}
			return false;
		}

		@Override
		public final void onSelectionChanged() {
			// Compares the old flag with the new one and stores the new one in a single step; only
			// a switch between empty and non-empty selection starts or finishes the action mode
			// and rebinds all items with a payload.
			if (selectionActive != (selectionActive = tracker.hasSelection())) {
				final GalleryAdapter adapter = (GalleryAdapter)recyclerView.getAdapter();
				if (selectionActive) {
					actionMode = adapter.startSelectionActionMode();
				}
				else {
					actionMode.finish();
					actionMode = null;
				}
				checkDecoration.animateChecked(selectionActive);
				adapter.notifyItemRangeChanged(0, adapter.getItemCount(), "Selection-Changed");
			}
			else if (null != actionMode) {
				// The selection only changed in size, so the action mode is refreshed in place.
				actionMode.invalidate();
			}
		}

		@Override
		public final void onSelectionRestored() {
			// After the tracker restores a saved selection, the action mode and rebind are redone
			// only if something is selected; the check marks follow the restored state either way.
			if (selectionActive = tracker.hasSelection()) {
				final GalleryAdapter adapter = (GalleryAdapter)recyclerView.getAdapter();
				actionMode = adapter.startSelectionActionMode();
				adapter.notifyItemRangeChanged(0, adapter.getItemCount(), "Selection-Changed");
			}
			checkDecoration.animateChecked(selectionActive);
		}

		@Override
		public final boolean onDrag(final View v, DragEvent event) {
			// Drags that did not come from onDragInitiated carry no DragItems and are refused.
			if (!(event.getLocalState() instanceof DragItems)) {
				return false;
			}
			final ArrayList<Integer> draggedPositions = ((DragItems)event.getLocalState()).positions;
			final int eventAction = event.getAction();
			switch (eventAction) {
				// Returning true here is what lets the view receive the later location, drop and
				// end events of this drag. Check marks are hidden while the dragged items implode
				// into the lead item.
				case DragEvent.ACTION_DRAG_STARTED:
					hoverPosition = NO_POSITION;
					checkDecoration.animateChecked(false);
					recyclerView.addItemDecoration(new DragBeginDecoration(draggedPositions));
					return true;
				case DragEvent.ACTION_DRAG_LOCATION:
					// Every move re-posts the auto scroller, which only scrolls while the pointer
					// is in the top or bottom edge band.
					autoScroller.notifyPointAt(new Point((int)event.getX(), (int)event.getY()));
					float x = event.getX();
					float y = event.getY();
					View childView = recyclerView.findChildViewUnder(x, y);
					int draggedOverChildAdapterPosition = null == childView
							? NO_POSITION
							: recyclerView.getChildAdapterPosition(childView);
					// Work is done only when the item under the pointer changes; only folder items
					// become drop targets, and the old highlight fades before a new one is added.
					if (draggedOverChildAdapterPosition != hoverPosition) {
						hoverPosition = NO_POSITION;
						if (NO_POSITION != draggedOverChildAdapterPosition) {
							final GalleryAdapter adapter = (GalleryAdapter)recyclerView.getAdapter();
							if (GalleryModel.GalleryEntry.EntryKind.FOLDER == adapter.getItemType(draggedOverChildAdapterPosition)) {
								hoverPosition = draggedOverChildAdapterPosition;
							}
						}
						fadeOutDropTarget();
						if (NO_POSITION != hoverPosition) {
							dropTarget = new DropTargetDecoration(hoverPosition);
							recyclerView.addItemDecoration(dropTarget);
						}
					}
					return true;
				case DragEvent.ACTION_DROP:
					// A drop that lands off a folder returns false, which makes event.getResult()
					// false in the end event.
					if (NO_POSITION != hoverPosition) {
						ObjectAnimator anim = ObjectAnimator.ofFloat(dropTarget, "fade", 1f, 0f);
						anim.addListener(new DropTargetAnimEndListener(dropTarget));
						anim.start();
						dropTarget = null;
						GalleryAdapter adapter = (GalleryAdapter)recyclerView.getAdapter();
						GalleryModel.GalleryEntry dragTarget = adapter.getModel().getEntry(hoverPosition);
						// Moves the dragged positions into the folder under the pointer,
						// identified by its file name, then clears the selection.
						adapter.getModel().moveToFolder(dragTarget.getFile().getName(), draggedPositions);
						adapter.getGalleryActivity().selection.tracker.clearSelection();
					}
					else {
						return false;
					}
					return true;
				case DragEvent.ACTION_DRAG_ENDED:
					// Stops pending scrolling and resets the anchor, so the next drag picks a new
					// anchor and recomputes the edge threshold.
					recyclerView.removeCallbacks(autoScroller);
					autoScroller.anchorPoint = null;
					autoScroller.thresholdPassed = false;
					hoverPosition = NO_POSITION;
					fadeOutDropTarget();
					// Check marks come back only if items are still selected and the drop was not
					// accepted.
					checkDecoration.animateChecked(tracker.hasSelection() && !event.getResult());
					return true;
			}
			return false;
		}

		/** Fades out the current drop target, if any; its listener removes it at the end. */
		private void fadeOutDropTarget() {
			if (null != dropTarget) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(dropTarget, "fade", 1f, 0f);
				anim.addListener(new DropTargetAnimEndListener(dropTarget));
				anim.start();
				dropTarget = null;
			}
		}
	}

	/**
	 * Scrolls the list while a drag is held near its top or bottom edge, one step per animation
	 * frame, faster the closer the pointer is to the edge.
	 */
	public final class AutoScroller implements Runnable {

		/**
		 * Height of each edge band, 12.5% of the list height, computed at the first point of a
		 * drag: 800 px gives 100 px.
		 */
		public int edgeThreshold;

		/**
		 * Set once the pointer has moved far enough from its first drag point inside an edge band;
		 * until then no scrolling happens, so a drag started near an edge does not scroll at once.
		 */
		public boolean thresholdPassed;
		public Point currentPoint;
		/**
		 * First point reported in the current drag; reset to null when the drag ends.
		 */
		public Point anchorPoint;

		void notifyPointAt(Point point) {
			currentPoint = point;
			if (null == anchorPoint) {
				anchorPoint = point;
				edgeThreshold = (int)(.125f * recyclerView.getHeight());
			}
			recyclerView.postOnAnimation(AutoScroller.this);
		}

		@Override
		public final void run() {
			int scrollOffset = 0;
			int h = recyclerView.getHeight();

			// Offset is negative in the top band and positive in the bottom band: with height 800
			// and threshold 100, y = 30 gives -70 and y = 760 gives 60.
			if (currentPoint.y <= edgeThreshold) {
				scrollOffset = currentPoint.y - edgeThreshold;
			}
			else if (currentPoint.y >= h - edgeThreshold) {
				scrollOffset = currentPoint.y - (h - edgeThreshold);
			}
			// Outside both bands the runnable returns without re-posting itself, so scrolling
			// stops until the next location event.
			if (0 == scrollOffset) {
				return;
			}
			else if (!thresholdPassed) {
				// The pointer must move at least a quarter of the threshold from the anchor, 25 px
				// for a threshold of 100.
				if (Math.abs(anchorPoint.y - currentPoint.y) < (int)(.25f * edgeThreshold)) {
					return;
				}
				thresholdPassed = true;
			}
			scrollOffset = Math.min(edgeThreshold, scrollOffset);
			// Speed grows steeply toward the edge, at least one pixel per frame
			final int direction = (int) Math.signum(scrollOffset);
			// The tenth power keeps the speed low until close to the edge: offset -70 of 100 gives
			// -70 × 0.7^10 ≈ -1.98, cast to -1, while -100 gives -70 px per frame.
			final int speed = (int) ((float) (direction * 70)
					* (float) Math.pow(Math.min(1f, Math.abs(scrollOffset) / (float) edgeThreshold), 10));
			scrollOffset = 0 == speed ? direction : speed;
			recyclerView.scrollBy(0, scrollOffset);
			// Dropping pending posts before re-posting keeps a single scroll step queued, since
			// notifyPointAt also posts on every location event.
			recyclerView.removeCallbacks(this);
			recyclerView.postOnAnimation(this);
		}
	}

	/**
	 * Builds the drag shadow as a small stack of up to six dragged items, the touched item on top
	 * and the rest tilted and shifted at random.
	 */
	public final class DragShadowBuilder extends View.DragShadowBuilder {

		public final ArrayList<Integer> positions;
		public final Point touchPoint;
		public final Random random = new Random();
		public final Paint paint = new Paint();

		public DragShadowBuilder(ArrayList<Integer> positions, Point touchPoint) {
			this.positions = positions;
			this.touchPoint = touchPoint;
			paint.setAntiAlias(true);
			paint.setColor(DRAG_SHADOW_COLOR);
			paint.setStrokeWidth(DensityUtils.dpToPx(1));
			paint.setStyle(Paint.Style.STROKE);
		}

		@Override
		public final void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
			RecyclerView.ViewHolder holder;
			final float metricScale = DensityUtils.getItemScale(recyclerView.getContext());
			int width = 0, height = 0;

			// Only indices 0 to 5 are used, so at most six items set the shadow size; items
			// without a bound view holder are skipped.
			for (int i = Math.min(5, positions.size() - 1); i > 0; --i) {
				holder = recyclerView.findViewHolderForAdapterPosition(positions.get(i));
				if (null != holder) {
					width = Math.max(holder.itemView.getWidth(), width);
					height = Math.max(holder.itemView.getHeight(), height);
				}
			}
			holder = recyclerView.findViewHolderForAdapterPosition(positions.get(0));
			if (null != holder) {
				width = Math.max(holder.itemView.getWidth(), width);
				height = Math.max(holder.itemView.getHeight(), height);
				int originX, originY;
				{
					final int[] screenLocation = new int[2];
					holder.itemView.getLocationOnScreen(screenLocation);
					originX = screenLocation[0];
					originY = screenLocation[1];
				}
				// The item draws its content scaled about its center, so the content starts pan ×
				// size inside the view; with scale 0.8 and width 200 the touch point moves 20 px.
				final float pan = (1f - metricScale) / 2f;
				outShadowTouchPoint.x = Math.round(touchPoint.x - originX + pan * width);
				outShadowTouchPoint.y = Math.round(touchPoint.y - originY + pan * height);
			}
			else {
				// The lead item has no bound view, so the shadow is held at its center.
				outShadowTouchPoint.set(width / 2, height / 2);
			}

			final int margin = DensityUtils.dpToPxInt(16);
			outShadowSize.set(width, height);
			// Adds a 16 dp margin on every side so tilted and shifted cards are not clipped.
			outShadowSize.offset(2 * margin, 2 * margin);
			outShadowTouchPoint.offset(Math.round(margin / metricScale), Math.round(margin / metricScale));
		}

		@Override
		public final void onDrawShadow(Canvas canvas) {
			GalleryAdapter.ItemViewHolder holder;
			final int centerX = canvas.getWidth() / 2;
			final int centerY = canvas.getHeight() / 2;
			final float metricScale = DensityUtils.getItemScale(recyclerView.getContext());
			final float jostle = DensityUtils.dpToPx(4);

			// Painted from the last card back to index 0, so the lead item ends on top.
			for (int i = Math.min(5, positions.size() - 1); i >= 0; --i) {
				holder = (GalleryAdapter.ItemViewHolder)recyclerView.findViewHolderForAdapterPosition(positions.get(i));
				if (null != holder) {
					int w = holder.itemView.getWidth();
					int h = holder.itemView.getHeight();
					canvas.save();
					canvas.translate(centerX - w / 2, centerY - h / 2);
					canvas.scale(metricScale, metricScale, centerX, centerY);
					if (i > 0) {
						// Each back card is turned 4 to 8 degrees either way and shifted 4 dp on
						// both axes; the values are drawn afresh on each call.
						float rotation = 4f + 4f * random.nextFloat();
						rotation = random.nextBoolean() ? rotation : -rotation;
						canvas.rotate(rotation, centerX, centerY);
						final float dx = random.nextBoolean() ? jostle : -jostle;
						final float dy = random.nextBoolean() ? jostle : -jostle;
						canvas.translate(dx, dy);
					}
					holder.drawSelection(canvas);
					// adding edges helps a lot with solid dark images
					canvas.drawRect(0, 0, w, h, paint);
					canvas.restore();
				}
			}
		}
	}

	/**
	 * Local state of a drag, holding the adapter positions being dragged with the lead item first.
	 */
	public static final class DragItems {

		public final ArrayList<Integer> positions;

		public DragItems(@NonNull ArrayList<Integer> positions) {
			this.positions = positions;
		}
	}

	/**
	 * Draws faint copies of the dragged items sliding from their own places onto the lead item,
	 * while an animator drives implodeProgress from 1 to 0.
	 */
	public class DragBeginDecoration extends RecyclerView.ItemDecoration {

		public final SelectionSupport selectionSupport = SelectionSupport.this;

		public final ArrayList<Integer> positions;
		public final Bitmap snapshot;
		public final Canvas snapshotCanvas;
		public final Paint bitmapPaint = new Paint();

		public float implodeProgress = 1f;

		public DragBeginDecoration(ArrayList<Integer> positions) {
			this.positions = positions;
			// Every item is drawn into this one small 128 × 128 bitmap, reused for each item in
			// turn, then stretched back to the item's size.
			snapshot = Bitmap.createBitmap(128, 128, Bitmap.Config.RGB_565);
			snapshotCanvas = new Canvas(snapshot);
			bitmapPaint.setAntiAlias(true);
			bitmapPaint.setColor(Color.WHITE);
			// Runs through the @Keep setImplode; the listener gets this decoration at the end of
			// the animation.
			final ObjectAnimator anim = ObjectAnimator.ofFloat(this, "implode", 1f, 0f);
			anim.addListener(new DragBeginAnimEndListener(this));
			anim.start();
		}

		@Override
		public final void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
			RecyclerView.ViewHolder holder;
			// Nothing is drawn while the lead item has no bound view, because the copies have no
			// place to move to.
			holder = parent.findViewHolderForAdapterPosition(positions.get(0));
			if (null != holder) {
				float itemScale = 1f - DensityUtils.getItemScale(recyclerView.getContext());
				Rect front = new Rect(
						holder.itemView.getLeft(),
						holder.itemView.getTop(),
						holder.itemView.getRight(),
						holder.itemView.getBottom());
				// Shrinks the lead item's rectangle by the same factor its content is scaled by,
				// so the copies aim at the visible content.
				front.inset((int)(itemScale * front.width() / 2f), (int)(itemScale * front.height() / 2f));
				Rect src = new Rect();
				Rect dst = new Rect();
				int count = positions.size();
				for (int i = 1; i < count; ++i) {
					holder = parent.findViewHolderForAdapterPosition(positions.get(i));
					if (null != holder) {
						src.set(0, 0, holder.itemView.getWidth(), holder.itemView.getHeight());
						dst.set(
								holder.itemView.getLeft(),
								holder.itemView.getTop(),
								holder.itemView.getRight(),
								holder.itemView.getBottom());

						dst.inset((int)(itemScale * front.width() / 2f), (int)(itemScale * front.height() / 2f));
						// At progress 1 each copy stays on its own item, at 0 its corner reaches
						// the lead item's corner, and at 0.5 it is halfway.
						dst.offsetTo(
								(int)lerp(front.left, dst.left, implodeProgress),
								(int)lerp(front.top, dst.top, implodeProgress));

						snapshotCanvas.drawARGB(0, 0, 0, 0);
						snapshotCanvas.save();
						// Scales the item's full size into the 128-px bitmap: a 256-px wide item
						// is drawn at half size.
						snapshotCanvas.scale(128f / src.width(), 128f / src.height());
						holder.itemView.draw(snapshotCanvas);
						snapshotCanvas.restore();

						// Alpha goes from 68 down to 0 as the copies reach the lead item.
						bitmapPaint.setAlpha((int)(68f * implodeProgress));
						c.drawBitmap(snapshot, src, dst, bitmapPaint);
					}
				}
			}
		}

		@Keep
		public float getImplode() {
			return implodeProgress;
		}

		@Keep
		public void setImplode(float implode) {
			implodeProgress = implode;
			recyclerView.postInvalidateOnAnimation();
		}
	}

	/**
	 * Highlights the folder under a dragged pointer with an accent fill and a border that traces
	 * itself around the item; fade multiplies both for fading out.
	 */
	public class DropTargetDecoration extends RecyclerView.ItemDecoration {

		public final SelectionSupport selectionSupport = SelectionSupport.this;

		public float fade = 1f;
		public float highlight;

		public final int position;
		public final Paint borderPaint = new Paint();
		public final Paint fillPaint = new Paint();

		public DropTargetDecoration(int position) {
			this.position = position;
			borderPaint.setAntiAlias(true);
			borderPaint.setColor(ResourcesCompat.getColor(recyclerView.getResources(), R.color.colorAccent, null));
			borderPaint.setStrokeWidth(DensityUtils.dpToPx(2));
			borderPaint.setStyle(Paint.Style.STROKE);
			fillPaint.setAntiAlias(true);
			fillPaint.setColor(ResourcesCompat.getColor(recyclerView.getResources(), R.color.colorAccent, null));
			fillPaint.setStyle(Paint.Style.FILL);
			// Animates "highlight" from 0 up to 1 through the @Keep setter, each step redrawing
			// only this item's area.
			ObjectAnimator anim = ObjectAnimator.ofFloat(this, "highlight", 1f);
			anim.start();
		}

		@Override
		public final void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
			RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
			if (null != holder) {
				final float hairline = DensityUtils.dpToPx(2) * .5f;
				float left = holder.itemView.getLeft();
				float top = holder.itemView.getTop();
				float right = holder.itemView.getRight();
				float bottom = holder.itemView.getBottom();
				// Fill alpha peaks at 42, scaled by both highlight and fade.
				fillPaint.setAlpha((int)(42f * highlight * fade));
				c.drawRect(left, top, right, bottom, fillPaint);
				borderPaint.setAlpha((int)(fade * 255));
				// The border draws in two halves: the top and right edges grow while highlight
				// goes from 0 to 0.5 (factor 2 × highlight), and the bottom and left edges grow
				// from 0.5 to 1. lerp clamps the factors, so at highlight 0.25 the top edge spans
				// half the width and the bottom edge is not drawn.
				float y = top + hairline, x = lerp(right, left, 2f * highlight);
				c.drawLine(right, y, x, y, borderPaint);
				x = right - hairline;
				y = lerp(top, bottom, 2f * highlight);
				c.drawLine(x, top, x, y, borderPaint);
				y = bottom - hairline;
				x = lerp(right, left, 2 * (highlight - .5f));
				c.drawLine(right, y, x, y, borderPaint);
				x = left + hairline;
				y = lerp(top, bottom, 2 * (highlight - .5f));
				c.drawLine(x, top, x, y, borderPaint);
			}
		}

		/**
		 * Redraws only the target item's rectangle, and nothing if it is not bound.
		 */
		public final void invalidateTarget() {
			RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
			if (null != holder) {
				recyclerView.postInvalidateOnAnimation(
						holder.itemView.getLeft(),
						holder.itemView.getTop(),
						holder.itemView.getRight(),
						holder.itemView.getBottom());
			}
		}

		@Keep public float getFade() {
			return fade;
		}

		@Keep public void setFade(float fade) {
			this.fade = fade;
			invalidateTarget();
		}

		@Keep
		public float getHighlight() {
			return highlight;
		}

		@Keep
		public void setHighlight(float highlight) {
			this.highlight = highlight;
			invalidateTarget();
		}
	}

	/**
	 * Maps selection keys to adapter positions and back through the adapter's item ids.
	 * SCOPE_MAPPED asks the library to use it for any position, not only bound items. recyclerView
	 * must be assigned first.
	 */
	public static final class GalleryKeyProvider extends ItemKeyProvider<Long> {

		public RecyclerView recyclerView;

		public GalleryKeyProvider() {
			super(SCOPE_MAPPED);
		}

		@Override
		public final int getPosition(@NonNull Long key) {
			return ((GalleryAdapter)recyclerView.getAdapter()).findPositionById(key);
		}

		@Nullable
		@Override
		public final Long getKey(int position) {
			GalleryAdapter adapter = (GalleryAdapter)recyclerView.getAdapter();
			// Separators get no key, so they cannot be selected.
			return GalleryModel.GalleryEntry.EntryKind.SEPARATOR == adapter.getItemType(position)
					? null
					: adapter.getItemId(position);
		}
	}

	/**
	 * Finds the item under a touch for the selection library; returning null makes the touch count
	 * as empty space.
	 */
	public static final class GalleryDetailsLookup extends ItemDetailsLookup<Long> {

		public RecyclerView recyclerView;

		@Override
		@Nullable
		public final ItemDetailsLookup.ItemDetails<Long> getItemDetails(@NonNull MotionEvent e) {
			View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
			if (null != child) {
				GalleryAdapter.ItemViewHolder holder = (GalleryAdapter.ItemViewHolder)recyclerView.getChildViewHolder(child);
				if (null != holder) {
					return holder.getItemDetails(e);
				}
			}
			return null;
		}
	}

	/**
	 * Copies position and key from the holder when created, so later holder changes do not affect
	 * it.
	 */
	public final class GalleryItemDetails extends ItemDetailsLookup.ItemDetails<Long> {

		public final int position;
		public final long key;

		public GalleryItemDetails(GalleryAdapter.ItemViewHolder holder) {
			position = holder.getAdapterPosition();
			key = holder.getItemId();
		}

		@Override
		public final int getPosition() {
			return position;
		}

		@Nullable
		@Override
		public final Long getSelectionKey() {
			return key;
		}

		@Override
		public final boolean inDragRegion(@NonNull MotionEvent e) {
			// A drag can begin only from an item that is already selected.
			return SelectionSupport.this.isSelected(key);
		}

		@Override
		public final boolean inSelectionHotspot(@NonNull MotionEvent e) {
			// While any item is selected, a tap toggles selection instead of activating the item.
			return tracker.hasSelection();
		}
	}

	/**
	 * Set while items are selected and finished when the selection empties.
	 */
	public ActionMode actionMode;
	public SelectionTracker<Long> tracker;
	/**
	 * Whether the tracker had any selection at the last observer callback; onSelectionChanged
	 * compares against it to find changes.
	 */
	public boolean selectionActive;
	public int anchorPosition;
	public SelectionCheckDecoration checkDecoration;
	public RecyclerView recyclerView;

	/**
	 * Turns each selected key into its current adapter position, in the order the selection yields
	 * them; onDragInitiated then moves the touched item to the front.
	 */
	public final ArrayList<Integer> getSelectedPositions() {
		final ArrayList<Integer> positions = new ArrayList<>(tracker.getSelection().size());
		GalleryAdapter adapter = (GalleryAdapter)recyclerView.getAdapter();
		for (Long key: tracker.getSelection()) {
			positions.add(adapter.findPositionById(key));
		}
		return positions;
	}

	public final boolean isSelected(long key) {
		return tracker.isSelected(key);
	}
}
