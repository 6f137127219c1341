package com.bradator.badbunnynewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that scales itself to maintain the aspect ratio of its drawable.
 * 
 * If both fitWidth and fitHeight are enabled then notes the dimensions of the 
 * drawable and chooses the scaling that makes the image fit within the current
 * view.
 * 
 * If only fitWidth is enabled then scales the height to match the available
 * width.
 * 
 * If only fitHeight is enabled then scales the width to match the available
 * height.
 * 
 * The final dimensions are resolved by passing exact measure specs on to
 * super.onMeasure.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int ratioTargetId;
	private final double widthRatio;
	private final double heightRatio;
	
	/**
	 * Inflation from layout XML goes through the three-argument constructor with no default style.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle){
	    super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
				defStyle, 0);
	    
		// The fit flags: 1 fits the width, 2 fits the height.
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;

		// -1 means no ratio target was given, because getResourceId returns the default when the
		// attribute is unset.
		ratioTargetId = a.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, -1);
		// Both ratios default to 1.0, which leaves the ratio target unused.
		widthRatio = (double)(a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f));
		heightRatio = (double)(a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f));

		// The TypedArray must not be read after recycle, so every attribute is copied into a field
		// first.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
	    final int mw = MeasureSpec.getMode(widthMeasureSpec);
	    final int mh = MeasureSpec.getMode(heightMeasureSpec);
	    final int w = MeasureSpec.getSize(widthMeasureSpec);
	    final int h = MeasureSpec.getSize(heightMeasureSpec);
	    final int paddingH = getPaddingLeft() + getPaddingRight();
	    final int paddingV = getPaddingTop() + getPaddingBottom();
	    double width = (double)(MeasureSpec.getSize(widthMeasureSpec) - paddingH);
	    double height = (double)(MeasureSpec.getSize(heightMeasureSpec) - paddingV);
	    
	    // The target is only consulted when an id is set and at least one ratio differs from 1.0.
	    if ((ratioTargetId != -1) && (widthRatio != 1.0f || heightRatio != 1.0f)) {
			// If there is a resource id specified as the ratio target attempt
			// to find that resource so that we can size with respect to it.
	    	// Only searches up through the hierarchy.
	    	View ratioTarget = null;
	    	// Only ancestors are searched, stopping at the first match or at the top of the
	    	// hierarchy, whose parent (the window's root) is not a View.
	    	for(ViewParent targetHierarchyParent = this.getParent(); (targetHierarchyParent instanceof View) && (ratioTarget == null); targetHierarchyParent = targetHierarchyParent.getParent()) {
	    		if (((View)targetHierarchyParent).getId() == ratioTargetId) {
	    			ratioTarget = (View)targetHierarchyParent;
	    		}
	    	}
	    	
	    	if (ratioTarget != null) {
	    		final ViewGroup.LayoutParams targetParams = ratioTarget.getLayoutParams();
	    		if (targetParams != null) {
	    			// A fixed layout size wins; MATCH_PARENT and WRAP_CONTENT are not positive, so
	    			// the target's measured size is used. For example, a 600 px target with
	    			// widthRatio 0.5 and 20 px padding gives 280.
	    			double ratioTargetWidth = (targetParams.width > 0) ? (double)targetParams.width : (double)ratioTarget.getMeasuredWidth();
	    			ratioTargetWidth *= widthRatio;
	    			ratioTargetWidth -= paddingH;
		    		double ratioTargetHeight = (targetParams.height > 0) ? (double)targetParams.height : (double)ratioTarget.getMeasuredHeight();
		    		ratioTargetHeight *= heightRatio;
		    		ratioTargetHeight -= paddingV;
		    		
		    		// The target can only shrink the available space, never enlarge it, and a
		    		// non-positive result is ignored.
		    		if (ratioTargetWidth > 0.0f && width > ratioTargetWidth) {
		    			width = ratioTargetWidth;
		    		}
		    		if (ratioTargetHeight > 0.0f && height > ratioTargetHeight) {
		    			height = ratioTargetHeight;
		    		}
	    		}
	    	}
	    }

	    Drawable d = getDrawable();

	    if (d != null) {
	    	if (fitWidth && fitHeight) {
	    		final double drawableWidth = (double)d.getIntrinsicWidth();
	    		final double drawableHeight = (double)d.getIntrinsicHeight();

	    		// Drawables without an intrinsic size fall back to default measurement.
	    		if (drawableWidth > 0.00f && drawableHeight > 0.00f) {
		            final double scaleToWidth = Math.abs(width / drawableWidth); 
		            final double scaleToHeight = Math.abs(height / drawableHeight);
		            // The smaller scale keeps both sides inside the space. For example, 400x300
		            // available and a 200x100 drawable give scales 2 and 3, so the image becomes
		            // 400x200.
		            final double scale = Math.min(scaleToWidth, scaleToHeight);

		            width = scale * drawableWidth;
		            height = scale * drawableHeight;
	
		    		// Adding 0.5 rounds to the nearest pixel, and padding is added back because
		    		// measure specs include it.
		    		super.onMeasure(	MeasureSpec.makeMeasureSpec((int)(width + 0.5) + paddingH, MeasureSpec.EXACTLY),
											MeasureSpec.makeMeasureSpec((int)(height + 0.5) + paddingV, MeasureSpec.EXACTLY));
	    		} else {
		    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    		}
	    	} else if (fitWidth) {
	    		// Adjust the view so that it fits within the available width.
	    		final double drawableWidth = (double)d.getIntrinsicWidth();

	    		if (drawableWidth > 0.0f) {
		    		final double drawableHeight = (double)d.getIntrinsicHeight();

		            // The width spec is passed on unchanged. For example, a width of 300 and a
		            // 200x100 drawable give a height of 150 plus vertical padding.
		            super.onMeasure(	widthMeasureSpec,
		            				MeasureSpec.makeMeasureSpec((int)(0.5 + (width * drawableHeight / drawableWidth)) + paddingV, MeasureSpec.EXACTLY));
	    		} else {
		    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    		}
	    	} else if (fitHeight) {
	    		// Adjust the view so that it fits within the available height.
		    	final double drawableHeight = (double)d.getIntrinsicHeight();

		    	if (drawableHeight > 0) {
		    		final double drawableWidth = (double)d.getIntrinsicWidth();

		    		// The height spec is passed on unchanged, and the width follows the drawable's
		    		// proportions.
		    		super.onMeasure(	MeasureSpec.makeMeasureSpec((int)(0.5 + (height * drawableWidth / drawableHeight)) + paddingH, MeasureSpec.EXACTLY),
		    								heightMeasureSpec);
		    	} else {
		    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    	}
	    	} else {
	    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	}
	    } else {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}
}
