/*
 * Stand-in for the support library's MediaRouteButton (media router): a plain device for running
 * the app here; not the real library. Once given a route selector, a click selects the stand-in
 * Cast device's route, or gives the route back to the phone when the device is in use. It draws a
 * plain placeholder: a grey disc with the word "Cast", blue while the device's route is selected.
 */
package android.support.v7.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {

    private MediaRouteSelector selector;

    public MediaRouteButton(Context context) {
        super(context);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
        setClickable(true);
    }

    /** Sized like the real button's 48dp icon, not stretched over its parent. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        MediaRouter router = MediaRouter.getInstance(getContext());
        boolean casting = router.getSelectedRoute() != router.getDefaultRoute();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(casting ? Color.rgb(0x15, 0x65, 0xC0) : Color.rgb(0x61, 0x61, 0x61));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.min(getWidth(), getHeight()) / 3.5f);
        canvas.drawText("Cast", getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (selector == null) {
            return handled;
        }
        MediaRouter router = MediaRouter.getInstance(getContext());
        if (router.getSelectedRoute() != router.getDefaultRoute()) {
            router.selectRoute(router.getDefaultRoute());
        } else {
            for (MediaRouter.RouteInfo route : router.getRoutes()) {
                if (route != router.getDefaultRoute()) {
                    router.selectRoute(route);
                    break;
                }
            }
        }
        invalidate();
        return true;
    }
}
