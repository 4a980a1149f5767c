/*
 * Lets a footer button show or hide a row of footer buttons with animations, swapping its own
 * theme icon as it goes. setup loads both animations and attaches listeners that change visibility
 * and icon when an animation starts or ends. It then sets the collapsed starting state and
 * installs a click handler that picks an animation from the row's current visibility. The
 * activity's layout must already contain ft_menu and footer_btns_layout, because every view is
 * looked up by id on the activity.
 */
package app.core;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import gmin.app.reservations.hr2g.free.R;

public class FooterMenu {

    private Animation inAnimation, outAnimation;

    public void setup(final Activity activity) {

        outAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.anim_ft_btns_out);

        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                ((ImageButton)activity.findViewById(R.id.ft_menu)).setImageResource(UiHelper.getThemeAttrResource(activity, R.attr.fotterMenuRoundHide_ico));
            }
            public void onAnimationRepeat(Animation animation) {

            }
            public void onAnimationStart(Animation animation) {
                // The row becomes visible as soon as the showing animation starts, so its buttons
                // are on screen while they animate in.
                activity.findViewById(R.id.footer_btns_layout).setVisibility(View.VISIBLE);
            }
        });

        inAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.anim_ft_btns_in);

        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // The row is hidden only when the animation ends, so the buttons stay visible
                // while the hiding animation plays.
                activity.findViewById(R.id.footer_btns_layout).setVisibility(View.INVISIBLE);
                ((ImageButton)activity.findViewById(R.id.ft_menu)).setImageResource(UiHelper.getThemeAttrResource(activity, R.attr.fotterMenuRoundMenu_ico));
            }
            public void onAnimationRepeat(Animation animation) {

            }
            public void onAnimationStart(Animation animation) {
            }
        });

        ((ImageButton)activity.findViewById(R.id.ft_menu)).setImageResource(UiHelper.getThemeAttrResource(activity, R.attr.fotterMenuRoundMenu_ico));
        activity.findViewById(R.id.footer_btns_layout).setVisibility(View.INVISIBLE);

        activity.findViewById(R.id.ft_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Visibility is the only toggle state. Because it changes at animation start or
                // end, a click during a running hiding animation still sees VISIBLE and restarts
                // inAnimation.
                if (activity.findViewById(R.id.footer_btns_layout).getVisibility() == View.INVISIBLE) {
                    activity.findViewById(R.id.footer_btns_layout).startAnimation(outAnimation);
                } else {
                    activity.findViewById(R.id.footer_btns_layout).startAnimation(inAnimation);
                }
            }
        });
    }

}
