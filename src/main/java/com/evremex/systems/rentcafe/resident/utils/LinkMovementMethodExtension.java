/*
 * Routes taps on link text so that a tapped URL span whose address passes
 * Common.doesLinkContainRcDomain opens in an in-app WebViewFragment inside the hosting activity's
 * content container, while every other clickable span runs its own onClick. getInstance hands out
 * one shared object to set as a TextView's movement method. On finger lift, onTouchEvent maps the
 * touch point to a character offset and finds the span there. Any touch that does not end on a
 * span, and every other action, goes to LinkMovementMethod.
 */
package com.evremex.systems.rentcafe.resident.utils;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.views.CommonActivity;
import com.evremex.systems.rentcafe.resident.views.WebViewFragment;

public class LinkMovementMethodExtension  extends LinkMovementMethod {

    /**
     * Lazily created shared instance; the class keeps no per-widget state, so one object can serve
     * every TextView.
     */
    private static LinkMovementMethodExtension sInstance;
    public static MovementMethod getInstance() {
        if (sInstance == null){
            sInstance = new LinkMovementMethodExtension();
        }

        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        int action = event.getAction();

        // Only the lift is handled, so a link fires once per tap rather than on press or move;
        // press and move still reach the base class.
        if (action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates by removing padding and adding
            // scroll, e.g. a touch at x=120 with 16 px left padding and scrollX 40 becomes x=144
            // in the text layout.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-length range returns the spans that cover this offset; when several overlap,
            // only the first is used.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {

                ClickableSpan clickableSpan = link[0];

                // Clickable spans that are not URL spans keep an empty url and openInternal false,
                // so they always take the onClick path.
                String url = "";
                boolean openInternal = false;
                if (clickableSpan instanceof URLSpan) {
                    url = ((URLSpan)clickableSpan).getURL();
                    openInternal = Common.doesLinkContainRcDomain(url);
                }

                // A containerId of 0 means the host is neither known activity, which forces the
                // onClick path even for internal links.
                int containerId = 0;
                if (widget.getContext() instanceof BlankActivity) {
                    containerId = R.id.container_activity_blank_content;
                } else if (widget.getContext() instanceof CommonActivity) {
                    containerId = R.id.container_activity_common_content;
                }

                // The cast is reached only when the context is one of the two activities matched
                // above; addToBackStack lets Back return to the screen holding the link.
                if (openInternal && (containerId > 0)){
                    WebViewFragment fragment = WebViewFragment.newInstance(url, "", true,
                      false, "", Common.WebViewType.General, "", "", "");
                    FragmentTransaction ft = ((FragmentActivity)widget.getContext())
                      .getSupportFragmentManager().beginTransaction();
                    ft.replace(containerId, fragment);
                    ft.addToBackStack(null);
                    ft.commit();
                }else{
                    clickableSpan.onClick(widget);
                }

                // Returning true consumes the lift, so the base class does not also act on this
                // link.
                return true;

            } else {
                // A lift away from any link clears the selection before the event is passed on.
                Selection.removeSelection(buffer);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }
}
