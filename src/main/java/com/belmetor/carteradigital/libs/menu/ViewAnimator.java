/*
 * Animates a side menu whose list elements are cast to MenuM. Each element is inflated as a row,
 * given an icon and a background, handed to the listener's container, and flipped into view one
 * after another. Clicking a row records it as focused, tells the listener to switch to that menu,
 * and flips all rows out in turn. When the last row has hidden, the home button is re-enabled and
 * the drawer closes; the home button is disabled at the start of both showing and hiding.
 */
package com.belmetor.carteradigital.libs.menu;

import Fragments.Historial;

import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.dataDB.model.MenuM;

import java.util.ArrayList;
import java.util.List;

public class ViewAnimator<T>{
    public interface ViewAnimatorListener {
        void addViewToContainer(View view);
        void onSwitch(final MenuM menu);
        void disableHomeButton();
        void enableHomeButton();
    }
    /**
     * Length of one row's flip in milliseconds; the start times of all rows are spread over three
     * times this value.
     */
    private final int ANIMATION_DURATION = 175;
    public static final int CIRCULAR_REVEAL_ANIMATION_DURATION = 500;
    private AppCompatActivity appCompatActivity;
    private List<T> list;
    private DrawerLayout drawerLayout;
    private ViewAnimatorListener animatorListener;
    private List<View> viewList = new ArrayList<>();
    /**
     * Index of the last clicked row, -1 before any click. It survives rebuilding the rows, so that
     * row is highlighted the next time the menu shows.
     */
    private int onFocus = -1;

    public ViewAnimator(AppCompatActivity appCompatActivity, List<T> list, DrawerLayout drawerLayout,
                        ViewAnimatorListener animatorListener) {
        this.appCompatActivity = appCompatActivity;
        this.list = list;
        this.drawerLayout = drawerLayout;
        this.animatorListener = animatorListener;
    }

    public void showMenuContent() {
        setViewsClickableDisabled();
        viewList.clear();
        // Row i starts after i / size of 525 ms. With 5 rows, row 3 starts at 315 ms, so rows flip
        // in from top to bottom.
        final double animationDuration = ANIMATION_DURATION * 3.0;
        for (int i = 0; i < list.size(); i++) {
            final MenuM m = (MenuM) list.get(i);
            View view = appCompatActivity.getLayoutInflater().inflate(R.layout.menu_list_item, null);
            final int finalI = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFocus = finalI;
                    switchItem(m);
                }
            });
            // The icon comes from the menu type derived from the code cd; any type not listed gets
            // the generic icon.
            switch (Historial.getTypeMenu(m.cd)) {
                case HAC:
                    ((ImageView) view.findViewById(R.id.menu_item_image)).setImageResource(R.drawable.m_historial); break;
                case CCL:
                    ((ImageView) view.findViewById(R.id.menu_item_image)).setImageResource(R.drawable.m_cartera); break;
                case HSI:
                    ((ImageView) view.findViewById(R.id.menu_item_image)).setImageResource(R.drawable.m_incidencias); break;
                case CCT:
                    ((ImageView) view.findViewById(R.id.menu_item_image)).setImageResource(R.drawable.calc); break;
                case CRT:
                    ((ImageView) view.findViewById(R.id.menu_item_image)).setImageResource(R.drawable.m_ruta); break;
                case GPS:
                    ((ImageView) view.findViewById(R.id.menu_item_image)).setImageResource(R.drawable.ubicacion); break;
                case NCL:
                    ((ImageView) view.findViewById(R.id.menu_item_image)).setImageResource(R.drawable.new_cliente); break;
                case NGP:
                    ((ImageView) view.findViewById(R.id.menu_item_image)).setImageResource(R.drawable.new_grupo); break;
                case PRO:
                    ((ImageView) view.findViewById(R.id.menu_item_image)).setImageResource(R.drawable.act_pro); break;
                case ADM:
                    ((ImageView) view.findViewById(R.id.menu_item_image)).setImageResource(R.drawable.act_adm); break;
                case EDU:
                    ((ImageView) view.findViewById(R.id.menu_item_image)).setImageResource(R.drawable.act_edu); break;
                case CSS:
                    ((ImageView) view.findViewById(R.id.menu_item_image)).setImageResource(R.drawable.cerrar); break;
                case STR:
                    ((ImageView) view.findViewById(R.id.menu_item_image)).setImageResource(R.drawable.cd); break;
                default:
                    ((ImageView) view.findViewById(R.id.menu_item_image)).setImageResource(R.drawable.cartera); break;
            }
            // Rows start hidden, and animateView reveals them one at a time.
            view.setVisibility(View.GONE);
            view.setEnabled(true);
            // The focused row gets the priority colour, except row 0, which keeps the alternating
            // grey. Other rows use grey_800 at even indexes and grey_650 at odd ones.
            if(i == onFocus && i != 0) {
                view.setBackgroundColor(appCompatActivity.getResources().getColor(R.color.prioridad));
            } else if(i % 2 == 0) {
                view.setBackgroundColor(appCompatActivity.getResources().getColor(R.color.grey_800));
            } else {
                view.setBackgroundColor(appCompatActivity.getResources().getColor(R.color.grey_650));
            }
            animatorListener.addViewToContainer(view);
            final double position = i;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The bound check skips a row whose view is no longer in viewList by the time
                    // the delayed task runs.
                    if (position < viewList.size()) {
                        animateView((int) position);
                    }
                }
            }, (long) ((position / list.size()) * animationDuration));
            viewList.add(view);
        }
    }

    private void hideMenuContent() {
        setViewsClickableDisabled();
        double animationDuration = ANIMATION_DURATION * 3.0;
        // The loop starts at list.size(), one past the last row, which equals viewList's size
        // after showMenuContent, so the bound check skips it. Delays grow with the index, so the
        // top row flips out first.
        for (int i = list.size(); i >= 0; i--) {
            final double position = i;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(position < viewList.size()) {
                        animateHideView((int) position);
                    }
                }
            }, (long) ((position / list.size()) * animationDuration));
        }
    }

    /**
     * Disables the home button, then sets every row's enabled state to the given value.
     */
    private void setViewsClickable(boolean isClickable) {
        animatorListener.disableHomeButton();
        for(View view : viewList){
            view.setEnabled(isClickable);
        }
    }

    private void setViewsClickableDisabled() {
        animatorListener.disableHomeButton();
        for(View view : viewList){
            view.setEnabled(false);
        }
    }
    private void animateView(final int position) {
        final View view = viewList.get(position);
        view.setVisibility(View.VISIBLE);
        // Rows turn from 90 degrees, edge-on, to flat, pivoting on their left edge at mid-height.
        // fillAfter holds the end state until clearAnimation runs on end.
        final FlipAnimation flipAnimation = new FlipAnimation(90, 0, 0, view.getHeight() / 2.0f);
        flipAnimation.setDuration(ANIMATION_DURATION);
        flipAnimation.setFillAfter(true);
        flipAnimation.setInterpolator(new AccelerateInterpolator());
        flipAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(flipAnimation);
    }

    private void animateHideView(final int position) {
        final View view = viewList.get(position);
        final FlipAnimation flipAnimation = new FlipAnimation(0, 90, 0, view.getHeight() / 2.0f);
        flipAnimation.setDuration(ANIMATION_DURATION);
        flipAnimation.setFillAfter(true);
        flipAnimation.setInterpolator(new AccelerateInterpolator());
        flipAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                // After flipping out, the row stays invisible. Once the last row in viewList
                // finishes, the menu is fully hidden, so the home button comes back and the drawer
                // closes.
                view.setVisibility(View.INVISIBLE);
                if (position == viewList.size() - 1) {
                    animatorListener.enableHomeButton();
                    drawerLayout.closeDrawers();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(flipAnimation);
    }

    /**
     * The listener learns of the switch before the rows start hiding.
     */
    private void switchItem(final MenuM m) {
        animatorListener.onSwitch(m);
        hideMenuContent();
    }
}
