/*
 * Overlay that lets the user drag and resize a selection rectangle over another view, then crops a
 * snapshot of that view to the rectangle. The rectangle's position is held indirectly: the width
 * of the left spacer and the height of the top spacer equal its offset, and the selection view's
 * own layout size is its size. onTouchEvent classifies each press as an edge resize or a move,
 * then applies every move delta to the spacers and the selection size. Clip hides the selection
 * and its handles, grabs the parent view's drawing cache, crops it and passes the bitmap to the
 * delegate. Cancel asks the delegate to close the tool.
 */
package com.evrelio.nativeapp.tdiflipbook.features.panels.clippingtool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.views.measureableViews.MeasureableFrameLayout;
import com.evrelio.nativeapp.tdiflipbook.views.measureableViews.MeasureableImageView;

import java.lang.ref.WeakReference;

public class ClippingToolView extends FrameLayout
{
	// View Constants enum.
	private enum TouchType
	{
		LEFT,
		RIGHT,
		TOP,
		BOTTOM,
		MOVE
	}

	// delegate
	private WeakReference<ClippingToolViewDelegate> delegate;

	// View block control.
	private MeasureableImageView clippingView;
	private Button btnCancel, btnClip;
	/**
	 * The view that extractImage snapshots; held weakly, so get() returns null once it is
	 * collected.
	 */
	private WeakReference<View> parentView;
	/**
	 * In MOVE the left width is set to the selection's x and the top height to its y, which places
	 * the selection after them.
	 */
	private MeasureableFrameLayout layout_left, layout_top;
	/**
	 * Chosen on ACTION_DOWN, MOVE unless an edge band was hit, and reset to MOVE on ACTION_UP.
	 */
	private TouchType touchType;
	/**
	 * Last seen touch position; it is refreshed on every move event, so each move applies only the
	 * delta since the previous event.
	 */
	private float startX = 0, startY = 0;
	/**
	 * True only while a gesture that began inside the selection or on an edge band is active; it
	 * gates all changes in ACTION_MOVE.
	 */
	private boolean touchDown = false;
	private ImageView resizeBallLeft, resizeBallTop, resizeBallRight, resizeBallBottom;

	public ClippingToolView(Context context, AttributeSet attrs, int defStyle, View parentView)
	{
		super(context, attrs, defStyle);
		initCommon(context, parentView);
	}

	public ClippingToolView(Context context, AttributeSet attrs, View parentView)
	{
		super(context, attrs);
		initCommon(context, parentView);
	}

	public ClippingToolView(Context context, View parentView)
	{
		super(context);
		initCommon(context, parentView);
	}

	public void setDelegate(ClippingToolViewDelegate del)
	{
		this.delegate = new WeakReference<ClippingToolViewDelegate>(del);
	}

	/**
	 * setDelegate must have been called first, since the field starts null; get() returns null
	 * once the delegate has been collected.
	 */
	private ClippingToolViewDelegate getDelegate()
	{
		return delegate.get();
	}

	/**
	 * The layout is inflated into this view, so the findViewById calls below search its children.
	 */
	private void initCommon(Context context, View parentView)
	{
		inflate(context, R.layout.clipping_tool_selection_window, this);

		// store a weakreference of the parent view.
		this.parentView = new WeakReference<View>(parentView);

		// the selection rectangle view
		clippingView = findViewById(R.id.clipping_selection_image);

		// setup buttons
		btnCancel = findViewById(R.id.cancel_button);
		btnClip = findViewById(R.id.clip_button);
		btnClip.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				extractImage();
			}
		});
		btnCancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getDelegate().closeClippingTool(ClippingToolView.this);
			}
		});

		layout_left = this.findViewById(R.id.frameLayout_left);
		layout_top = this.findViewById(R.id.frameLayout_top);

		// intercept the ontouch event
		this.setClickable(true);
		// resize handles
		resizeBallLeft = this.findViewById(R.id.resize_ball_left);
		resizeBallTop = this.findViewById(R.id.resize_ball_top);
		resizeBallRight = this.findViewById(R.id.resize_ball_right);
		resizeBallBottom = this.findViewById(R.id.resize_ball_bottom);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Half-width of each edge band in pixels; with the selection's left edge at 100 the left
		// band spans x 85 to 114, because Rect.contains excludes the right edge.
		float roiSize = 15;
		final int action = ev.getAction();
		switch (action)
		{
			case MotionEvent.ACTION_DOWN: // detect the type of resizing
				Rect hitRect = new Rect();
				clippingView.getHitRect(hitRect);
				// MOVE is the default; the band checks run left, right, top, bottom, so near a
				// corner a left or right band wins over top or bottom.
				touchType = TouchType.MOVE;
				Rect leftRoiRect = new Rect(hitRect.left - ((int) roiSize),
						hitRect.top, hitRect.left + ((int) roiSize),
						hitRect.bottom);
				Rect rightRoiRect = new Rect(hitRect.right - ((int) roiSize),
						hitRect.top, hitRect.right + ((int) roiSize),
						hitRect.bottom);
				Rect topRoiRect = new Rect(hitRect.left,
						hitRect.top - ((int) roiSize), hitRect.right,
						hitRect.top + ((int) roiSize));
				Rect bottomRoiRect = new Rect(hitRect.left,
						hitRect.bottom - ((int) roiSize), hitRect.right,
						hitRect.bottom + ((int) roiSize));
				if (leftRoiRect.contains((int) ev.getX(), (int) ev.getY()))
				{
					touchType = TouchType.LEFT;
					resizeBallLeft
							.setImageResource(R.drawable.clipping_rect_selected);
				}
				else if (rightRoiRect.contains((int) ev.getX(),
						(int) ev.getY()))
				{
					touchType = TouchType.RIGHT;
					resizeBallRight
							.setImageResource(R.drawable.clipping_rect_selected);
				}
				else if (topRoiRect.contains((int) ev.getX(), (int) ev.getY()))
				{
					touchType = TouchType.TOP;
					resizeBallTop
							.setImageResource(R.drawable.clipping_rect_selected);
				}
				else if (bottomRoiRect.contains((int) ev.getX(),
						(int) ev.getY()))
				{
					touchType = TouchType.BOTTOM;
					resizeBallBottom
							.setImageResource(R.drawable.clipping_rect_selected);
				}
				// A press outside both the selection and the bands leaves touchDown false, so the
				// following moves change nothing.
				if (hitRect.contains((int) ev.getX(), (int) ev.getY())
						|| touchType != TouchType.MOVE)
				{
					startX = ev.getX();
					startY = ev.getY();
					touchDown = true;
				}
				break;
			case MotionEvent.ACTION_MOVE: // do selected oppration
				if (touchDown)
				{
					final float distanceX = ev.getX() - startX;
					final float distanceY = ev.getY() - startY;
					// Candidate new top-left corner, used only by the MOVE case.
					final int x = (int) (clippingView.getX() + distanceX);
					final int y = (int) (clippingView.getY() + distanceY);
					final Rect containerRect = new Rect();
					this.getHitRect(containerRect);
					switch (touchType)
					{
						case MOVE:
							// A move is applied only if both the new top-left and bottom-right
							// corners lie in the container; with a container 1000 wide and a
							// selection width of 300, x = 750 gives a right edge of 1050, so the
							// frame stays put.
							if (containerRect.contains(x, y)
									&& containerRect.contains(x
											+ clippingView.viewWidth, y
											+ clippingView.viewHeight))
							{
								RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) layout_left
										.getLayoutParams();
								leftParams.width = x;
								layout_left.setLayoutParams(leftParams);
								RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) layout_top
										.getLayoutParams();
								topParams.height = y;
								layout_top.setLayoutParams(topParams);
							}
							break;
						case LEFT:
							// The width shrinks by the delta and the left spacer grows by the same
							// amount, keeping the right edge fixed; width 300 and spacer 100 with
							// distanceX 20 become 280 and 120.
							clippingView.getLayoutParams().width = Math
									.round(clippingView.viewWidth - distanceX);
							clippingView.setLayoutParams(clippingView
									.getLayoutParams());
							layout_left.getLayoutParams().width = Math
									.round(layout_left.viewWidth + distanceX);
							layout_left.setLayoutParams(layout_left
									.getLayoutParams());
							break;
						case RIGHT:
							ViewGroup.LayoutParams params = clippingView
									.getLayoutParams();
							// Only the width changes, so the left edge stays where it is.
							params.width = (int) ((params.width) + distanceX);
							clippingView.setLayoutParams(clippingView
									.getLayoutParams());
							break;
						case TOP:
							// Same as LEFT, but vertical: the height and the top spacer change by
							// opposite amounts, so the bottom edge stays fixed.
							clippingView.getLayoutParams().height = Math
									.round(clippingView.viewHeight - distanceY);
							clippingView.setLayoutParams(clippingView
									.getLayoutParams());
							layout_top.getLayoutParams().height = Math
									.round(layout_top.viewHeight + distanceY);
							layout_top.setLayoutParams(layout_top
									.getLayoutParams());
							break;
						case BOTTOM:
							params = clippingView.getLayoutParams();
							// Only the height changes, so the top edge stays where it is.
							params.height = (int) ((params.height) + distanceY);
							clippingView.setLayoutParams(clippingView
									.getLayoutParams());
							break;
						default:
							break;
					}
				}
				startX = ev.getX();
				startY = ev.getY();
				break;
			case MotionEvent.ACTION_UP: // reset state
				touchDown = false;
				clippingView.setBackgroundColor(Color.TRANSPARENT);
				// The handles are reset only after an edge drag, the only case that set one to the
				// selected image.
				if (touchType != TouchType.MOVE)
				{
					resizeBallLeft
							.setImageResource(R.drawable.clipping_rect_normal);
					resizeBallTop
							.setImageResource(R.drawable.clipping_rect_normal);
					resizeBallRight
							.setImageResource(R.drawable.clipping_rect_normal);
					resizeBallBottom
							.setImageResource(R.drawable.clipping_rect_normal);
				}
				touchType = TouchType.MOVE;
				break;
			default:
				break;
		}
		// While dragging, returning true keeps the rest of the gesture coming here; otherwise the
		// clickable state set in initCommon lets the superclass consume it.
		return touchDown || super.onTouchEvent(ev);
	}

	private void extractImage()
	{
		// compute relative rectangle
		Rect hitRect = new Rect();
		// The offsets of the selection within this overlay are used directly as pixel offsets into
		// the parent's snapshot.
		clippingView.getHitRect(hitRect);

		// get the parent view to capture.
		View grabView = this.parentView.get();

		// hide widget
		clippingView.setVisibility(INVISIBLE);
		resizeBallLeft.setVisibility(INVISIBLE);
		resizeBallTop.setVisibility(INVISIBLE);
		resizeBallRight.setVisibility(INVISIBLE);
		resizeBallBottom.setVisibility(INVISIBLE);
		// try to make a image
		int recWidth = clippingView.viewWidth > 0 ? clippingView.viewWidth : 1;
		int recHeight = clippingView.viewHeight > 0 ? clippingView.viewHeight : 1;
		// The cache is copied with createBitmap before it is disabled and destroyed, so tempBmp
		// does not share pixels with the discarded cache.
		grabView.setDrawingCacheEnabled(true);
		Bitmap tempBmp = Bitmap.createBitmap(grabView.getDrawingCache());
		grabView.setDrawingCacheEnabled(false);
		grabView.destroyDrawingCache();
		// Crops the full snapshot to the selection; createBitmap throws if the rectangle reaches
		// past the snapshot's bounds.
		tempBmp = Bitmap.createBitmap(tempBmp,
				hitRect.left, hitRect.top, recWidth, recHeight);

		// done extracting.
		getDelegate().clippingToolGotBitmap(this, tempBmp);
	}
}
