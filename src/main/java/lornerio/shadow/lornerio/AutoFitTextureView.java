/*
 * Measures a TextureView to fit inside the space its parent offers while keeping the
 * width-to-height ratio held in ratioWidth and ratioHeight. When either ratio field is zero, the
 * view simply takes the full offered size.
 */
package lornerio.shadow.lornerio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {
    private int ratioWidth = 0;
    private int ratioHeight = 0;
    public AutoFitTextureView(Context context, AttributeSet attributeSet)
    {
        this(context, attributeSet, 0);
    }
    public AutoFitTextureView(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        super(context, attributeSet, defStyleAttr);
    }
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if(this.ratioWidth == 0 || this.ratioHeight == 0)
        {
            setMeasuredDimension(width, height);
        }

        else
        {
            // If the width is too narrow for the ratio, the width is kept and the height is
            // derived. For example, 1080 by 1920 at 4:3 gives 1920*4/3 = 2560 > 1080, so the view
            // is 1080 by 810.
            if (width < height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width, width * ratioHeight / ratioWidth);
            } else {
                setMeasuredDimension(height * ratioWidth / ratioHeight, height);
            }
        }
    }
}
