/*
 * Arranges children in wrapping rows (orientation 0) or columns, either packed from the start of
 * each line or centered along it when centerMode is 1. onMeasure measures each visible child,
 * decides where lines break, and stores each child's line index and top-left position in its
 * FlowLayout.LayoutParams. onLayout only places children at those stored positions, so a measure
 * pass must come before layout. Spacing comes from the layout's attributes unless a child's own
 * layout params override it, and a child marked as a new line always breaks. When limitLines is
 * on, children whose line index reaches maxLines are set GONE and reported through
 * HideTagListener.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.oblarel.R;

import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends ViewGroup {

    /**
     * When true, measuring hides children on lines at or past maxLines and makes the others
     * visible; when false, child visibility is left alone.
     */
    private boolean limitLines;

    /**
     * Called once for each child hidden on a measure pass, so it can fire many times across
     * passes.
     */
    private HideTagListener hideListener;

    public static interface HideTagListener{
        public void onTagHidden();
    }


    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;
    // 0 lays the children out in rows, any other value in columns.
    private int orientation = 0;
    /**
     * 1 selects measureCentered; any other value uses measureFlow.
     */
    private int centerMode = 0;
    private int maxLines=-1;

    /**
     * Index of the first child hidden by the line limit, or -1 while none has been; once set it
     * keeps its first value across measure passes.
     */
    private int firstHiddenIndex=-1;

    /**
     * Per-child settings read from the child's layout XML, plus the line index and position that
     * measuring writes here for onLayout to read.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams{
        /**
         * Sentinel meaning the child gave no spacing of its own, so the layout's spacing applies.
         */
        private static int UNSET = -1;
        private int horizontalSpacingAttr = UNSET;
        private int verticalSpacingAttr = UNSET;
        /**
         * When true the child always begins a new line, whatever room is left on the current one.
         */
        private boolean fullLine = false;
        private int lineIndex;
        private int posX;
        private int posY;
        /**
         * mainSize and crossSize are filled only by measureCentered, which reads them back when
         * positioning children.
         */
        private int mainSize;
        private int crossSize;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            readAttributes(context, attrs);
        }

        /**
         * Params copied from a plain ViewGroup.LayoutParams keep both spacings UNSET and fullLine
         * false, so such children use the layout's spacing.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public boolean hasHorizontalSpacing(){
            return horizontalSpacingAttr != UNSET;
        }

        public boolean hasVerticalSpacing(){
            return verticalSpacingAttr != UNSET;
        }

        public void setPosition(int x, int y){
            this.posX = x;
            this.posY = y;
        }

        private void readAttributes(Context context, AttributeSet attrs){
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout_LayoutParams);
            try{
                horizontalSpacingAttr = a.getDimensionPixelSize(R.styleable.FlowLayout_LayoutParams_layout_horizontalSpacing, UNSET);
                verticalSpacingAttr = a.getDimensionPixelSize(R.styleable.FlowLayout_LayoutParams_layout_verticalSpacing, UNSET);
                fullLine = a.getBoolean(R.styleable.FlowLayout_LayoutParams_layout_newLine, false);
            } finally {
                a.recycle();
            }
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return createDefaultLayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return createLayoutParams(attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return createLayoutParamsFrom(p);
    }

    public FlowLayout(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (centerMode == 1)
            measureCentered(widthMeasureSpec, heightMeasureSpec);
        else
            measureFlow(widthMeasureSpec, heightMeasureSpec);
    }

    private void measureFlow(int widthMeasureSpec, int heightMeasureSpec){
        // Space left inside the padding; children are measured against it and line breaks are
        // checked against it.
        final int sizeWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight() - getPaddingLeft();
        final int sizeHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        final int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        // The limits along the direction lines grow in: width for rows, height for columns.
        final int selfSize;
        final int selfMode;
        if(orientation == 0){
            selfSize = sizeWidth;
            selfMode = modeWidth;
        }
        else {
            selfSize = sizeHeight;
            selfMode = modeHeight;
        }

        // mainSize tracks the longest line and crossSize the total extent of all lines; alongSize
        // is where the next child would start on the current line, acrossSize the thickest child
        // of the current line plus its spacing, linePosition the offset of the current line, and
        // selfMaxSize the thickest child without spacing.
        int mainSize = 0;
        int crossSize = 0;
        int alongSize = 0;
        int acrossSize = 0;
        int selfMaxSize = 0;
        int linePosition = 0;
        int lineIndex = 0;

        final int countChild = getChildCount();
        for(int childIndex = 0; childIndex < countChild; childIndex++){
            final View child = getChildAt(childIndex);
            //隐藏超过显示最大行数的标签
            if(limitLines){
                FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) child.getLayoutParams();
                if(maxLines!=-1&&lp.lineIndex>=maxLines){
                    child.setVisibility(View.GONE);
                    if(firstHiddenIndex==-1){
                        firstHiddenIndex=childIndex;
                    }
                    if(hideListener!=null){
                        hideListener.onTagHidden();
                    }

                }else {
                    child.setVisibility(View.VISIBLE);
                }
            }
            if(child.getVisibility() == View.GONE){
                continue;
            }

            // An EXACTLY spec is loosened to AT_MOST so a child can be smaller than the whole
            // layout; UNSPECIFIED stays unbounded.
            child.measure(
                    MeasureSpec.makeMeasureSpec(sizeWidth, modeWidth == MeasureSpec.EXACTLY ? MeasureSpec.AT_MOST : modeWidth),
                    MeasureSpec.makeMeasureSpec(sizeHeight, modeHeight == MeasureSpec.EXACTLY ? MeasureSpec.AT_MOST : modeHeight));

            final FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams)child.getLayoutParams();
            int _horizontalSpacing = getItemHorizontalSpacing(lp);
            int _verticalSpacing = getItemVerticalSpacing(lp);

            // Line break calculation is done along and across the axis of the layout direction.
            final int measuredWidth = child.getMeasuredWidth();
            final int measuredHeight = child.getMeasuredHeight();
            final int lengthSize;
            final int widthSize;

            if(orientation == 0){
                lengthSize = measuredWidth;
                widthSize = measuredHeight;
            }else{
                lengthSize = measuredHeight;
                widthSize = measuredWidth;
                // In columns the two spacings trade places.
                int spacing = _horizontalSpacing;
                _horizontalSpacing = _verticalSpacing;
                _verticalSpacing = spacing;
            }
            // lineLength is where this child would end on the current line and alongSize adds the
            // spacing after it. Example with selfSize 300 and spacing 10: widths 100, 120 and 90
            // end at 100, 230 and 330, so the third child breaks to a new line where it ends at
            // 90.
            int lineLength = alongSize + lengthSize;
            alongSize = lineLength + _horizontalSpacing;
            boolean requireNewLine = false;

            // If it's a full line, we won't check the size, just break the line.
            if((!lp.fullLine)){
                // If the length will overflow our view, break the line.
                if(selfMode != MeasureSpec.UNSPECIFIED && (lineLength > selfSize))
                    requireNewLine = true;
            } else {
                requireNewLine = true;
            }
            
            // Even the first child breaks when it alone exceeds selfSize or is fullLine, in which
            // case line indices start at 1 and that line still sits at offset 0.
            if(requireNewLine){
                lineIndex++;

                // The new line starts after the previous one, including its spacing.
                linePosition += acrossSize;

                // Thickness tracking restarts with this child, the first one on its new line.
                selfMaxSize = widthSize;
                acrossSize = widthSize + _verticalSpacing;

                lineLength = lengthSize;
                alongSize = lengthSize + _horizontalSpacing;
            }

            lp.lineIndex = lineIndex;

            // acrossSize keeps the spacing so the next line starts past it; selfMaxSize leaves it
            // out so the measured extent ends at the last line's edge with no trailing spacing.
            acrossSize = Math.max(acrossSize, widthSize + _verticalSpacing);
            selfMaxSize = Math.max(selfMaxSize, widthSize);

            if(orientation == 0){
                // lineLength - lengthSize is this child's start on its line, e.g. 110 for the
                // 120-wide child in the example above.
                lp.setPosition(getPaddingLeft() + lineLength - lengthSize, getPaddingTop() + linePosition);
            }else{
                lp.setPosition(getPaddingLeft() + linePosition, getPaddingTop() + lineLength - measuredHeight);
            }

            // lineLength ends at the child's edge, so mainSize counts no trailing spacing.
            mainSize = Math.max(mainSize, lineLength);
            crossSize = linePosition + selfMaxSize;
        }

        if(orientation == 0){
            mainSize += getPaddingLeft() + getPaddingRight();
        } else {
            mainSize += getPaddingTop() + getPaddingBottom();
        }

        if(orientation == 0){
            crossSize += getPaddingTop() + getPaddingBottom();
        }else{
            crossSize += getPaddingLeft() + getPaddingRight();
        }

        if(orientation == 0){
            // resolveSize fits the wanted size to the parent's spec: the spec size for EXACTLY,
            // the smaller of the two for AT_MOST, and the wanted size for UNSPECIFIED.
            setMeasuredDimension(resolveSize(mainSize, widthMeasureSpec), resolveSize(crossSize, heightMeasureSpec));
        }else{
            setMeasuredDimension(resolveSize(crossSize, widthMeasureSpec), resolveSize(mainSize, heightMeasureSpec));
        }
    }

    /**
     * Breaks lines the same way as measureFlow but also records each line's length, then positions
     * children in a second pass so each line is centered within the measured size along the layout
     * direction.
     */
    private void measureCentered(int widthMeasureSpec, int heightMeasureSpec){
        final int sizeWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight() - getPaddingLeft();
        final int sizeHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        final int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        final int selfSize;
        final int selfMode;
        if(orientation == 0){
            selfSize = sizeWidth;
            selfMode = modeWidth;
        }
        else {
            selfSize = sizeHeight;
            selfMode = modeHeight;
        }

        int mainSize = 0;
        int crossSize = 0;
        int alongSize = 0;
        int acrossSize = 0;
        int selfMaxSize = 0;
        int linePosition = 0;
        int lineIndex = 0;
        int lineLength = 0;

        // One entry per line in line order, holding that line's length without trailing spacing;
        // the second pass reads it by lp.lineIndex.
        List<Integer> lineSizes = new ArrayList<>();

        final int countChild = getChildCount();
        for(int childIndex = 0; childIndex < countChild; childIndex++){
            final View child = getChildAt(childIndex);
            if(child.getVisibility() == View.GONE){
                continue;
            }

            child.measure(
                    MeasureSpec.makeMeasureSpec(sizeWidth, modeWidth == MeasureSpec.EXACTLY ? MeasureSpec.AT_MOST : modeWidth),
                    MeasureSpec.makeMeasureSpec(sizeHeight, modeHeight == MeasureSpec.EXACTLY ? MeasureSpec.AT_MOST : modeHeight));

            final FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams)child.getLayoutParams();
            int _horizontalSpacing = getItemHorizontalSpacing(lp);
            int _verticalSpacing = getItemVerticalSpacing(lp);

            // Line break calculation is done along and across the axis of the layout direction.
            final int measuredWidth = child.getMeasuredWidth();
            final int measuredHeight = child.getMeasuredHeight();
            final int lengthSize;
            final int widthSize;

            if(orientation == 0){
                lengthSize = measuredWidth;
                widthSize = measuredHeight;
            }else{
                lengthSize = measuredHeight;
                widthSize = measuredWidth;
                // In columns the two spacings trade places.
                int spacing = _horizontalSpacing;
                _horizontalSpacing = _verticalSpacing;
                _verticalSpacing = spacing;
            }
            lineLength = alongSize + lengthSize;
            alongSize = lineLength + _horizontalSpacing;
            boolean requireNewLine = false;

            // If it's a full line, we won't check the size, just break the line.
            if((!lp.fullLine)){
                // If the length will overflow our view, break the line.
                if(selfMode != MeasureSpec.UNSPECIFIED && (lineLength > selfSize)){
                    requireNewLine = true;
                }
            } else {
                requireNewLine = true;
            }

            // Example with spacing 10 and widths 100, 120 and 90 against 300: the third child adds
            // 330 - 90 - 10 = 230, the length of the first line.
            if(requireNewLine){
                // Length of the finished line, without its trailing spacing.
                lineSizes.add(lineLength - lengthSize - _horizontalSpacing);
                lineIndex ++;

                // The new line starts after the previous one, including its spacing.
                linePosition += acrossSize;

                selfMaxSize = widthSize;
                acrossSize = widthSize + _verticalSpacing;

                lineLength = lengthSize;
                alongSize = lengthSize + _horizontalSpacing;
            }

            acrossSize = Math.max(acrossSize, widthSize + _verticalSpacing);
            selfMaxSize = Math.max(selfMaxSize, widthSize);

            lp.lineIndex = lineIndex ;
            lp.mainSize = lengthSize;
            lp.crossSize = measuredHeight;

            mainSize = Math.max(mainSize, lineLength);
            crossSize = linePosition + selfMaxSize;
        }

        // The last line is never closed by a break, so its length is added here; with no visible
        // child this adds 0.
        lineSizes.add(lineLength);

        if(orientation == 0){
            mainSize += getPaddingRight();
        } else {
            mainSize += getPaddingBottom();
        }

        if(orientation == 0){
            crossSize += getPaddingBottom();
        }else{
            crossSize += getPaddingRight();
        }

        // The measured size must be set before the second pass, because the centering below reads
        // getMeasuredWidth and getMeasuredHeight.
        if(orientation == 0){
            setMeasuredDimension(resolveSize(mainSize, widthMeasureSpec), resolveSize(crossSize, heightMeasureSpec));
        }else{
            setMeasuredDimension(resolveSize(crossSize, widthMeasureSpec), resolveSize(mainSize, heightMeasureSpec));
        }

        // Line index being placed; -1 makes the first visible child start a line. currentX and
        // currentY hold where the next child on the same line goes.
        int currentLineItemPosition = -1;
        int currentX = 0;
        int currentY = 0;
        for(int childIndex = 0; childIndex < countChild; childIndex++) {
            final View child = getChildAt(childIndex);
            //隐藏超过显示最大行数的标签
            if(limitLines){
                FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) child.getLayoutParams();
                // For children measured in the first loop, lineIndex comes from this same pass.
                if(maxLines!=-1&&lp.lineIndex>=maxLines){
                    child.setVisibility(View.GONE);
                    if(firstHiddenIndex==-1){
                        firstHiddenIndex=childIndex;
                    }
                    if(hideListener!=null){
                        hideListener.onTagHidden();
                    }

                }else {
                    child.setVisibility(View.VISIBLE);
                }
            }
            if(child.getVisibility() == View.GONE){
                continue;
            }

            final FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams)child.getLayoutParams();

            int itemX;
            int itemY;
            if(currentLineItemPosition != lp.lineIndex){
                // First item of a line: center the line along the layout direction.
                currentLineItemPosition = lp.lineIndex;
                if(orientation == 0){
                    // Example: a measured width of 400 and a line length of 230 give itemX = 85.
                    // These offsets add no padding.
                    itemX = (getMeasuredWidth() - lineSizes.get(currentLineItemPosition)) / 2;
                    if(currentLineItemPosition == 0){
                        itemY = 0;
                    }else{
                        // A later line starts below the previous line's y by this child's height
                        // plus the layout's verticalSpacing.
                        itemY = lp.crossSize + verticalSpacing + currentY;
                    }
                }else{
                    itemY = (getMeasuredHeight() - lineSizes.get(currentLineItemPosition)) / 2;
                    if(currentLineItemPosition == 0){
                        itemX = 0;
                    }else{
                        // A later column starts right of the previous column's x by this child's
                        // width plus the layout's horizontalSpacing.
                        itemX = child.getMeasuredWidth() + horizontalSpacing + currentX;
                    }
                }
            }else{
                itemX = currentX;
                itemY = currentY;
            }

            if(orientation == 0){
                // The next child on this line starts after this one plus the layout's spacing;
                // per-child spacing attributes are not used in this pass.
                currentX = horizontalSpacing + lp.mainSize + itemX;
                currentY = itemY;
            }else{
                currentY = verticalSpacing + lp.crossSize + itemY;
                currentX = itemX;
            }
            lp.setPosition(itemX, itemY);
        }

    }

    /**
     * A child's own spacing attribute wins over the layout's value.
     */
    private int getItemVerticalSpacing(FlowLayout.LayoutParams lp){
        if(lp.hasVerticalSpacing())
            return lp.verticalSpacingAttr;
        return verticalSpacing;
    }

    private int getItemHorizontalSpacing(FlowLayout.LayoutParams lp){
        if(lp.hasHorizontalSpacing())
            return lp.horizontalSpacingAttr;
        return horizontalSpacing;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every child is placed at the position measuring stored in its params; l, t, r and b go
        // unused because child coordinates are already relative to this layout.
        final int countChildren = getChildCount();
        for(int i = 0; i < countChildren; i++){
            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            child.layout(lp.posX, lp.posY, lp.posX + child.getMeasuredWidth(), lp.posY + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false makes ViewGroup convert other params through generateLayoutParams when a
        // child is added, which keeps the casts to FlowLayout.LayoutParams during measuring valid.
        return p instanceof FlowLayout.LayoutParams;
    }

    protected FlowLayout.LayoutParams createDefaultLayoutParams(){
        return new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public FlowLayout.LayoutParams createLayoutParams(AttributeSet attrs){
        return new FlowLayout.LayoutParams(getContext(), attrs);
    }

    protected FlowLayout.LayoutParams createLayoutParamsFrom(ViewGroup.LayoutParams source){
        return new FlowLayout.LayoutParams(source);
    }

    /**
     * Each value defaults to 0 when absent, and the TypedArray is recycled even if reading throws.
     */
    private void readAttributes(Context context, AttributeSet attrs){
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
        try{
            // Indices into the FlowLayout styleable.
            horizontalSpacing = a.getDimensionPixelSize(2, 0);
            verticalSpacing = a.getDimensionPixelSize(4, 0);
            orientation = a.getInteger(3, 0);
            centerMode = a.getInteger(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Index of the first child hidden by the line limit, which equals how many children precede
     * it, or -1 if none has been hidden.
     */
    public int getMaxNums(){
        return firstHiddenIndex;
    }
}
