/*
 * Wraps one container ViewGroup (MAIN) and remembers its measured width and height, so layout
 * params can be sized as percentages of the container, in dp, or by an aspect ratio. Layouts are
 * inflated into the container, and the last inflated one is kept in CHILD for removeEvents.
 * Fragments can be swapped into the container's id. The constructors that take a Listener wait for
 * the first pre-draw, when the container has real measurements, and then fill WIDTH, HEIGHT and
 * RATIO before calling the listener. The other constructors read the measurements at once, or take
 * them as arguments.
 */
package com.belmetor.carteradigital.libs;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class ViewManager {
    private Context context;
    private ViewGroup MAIN;
    /**
     * WIDTH and HEIGHT are the pixel base for getW and getH. ID is only set by the constructors
     * that take an id, and addFragment uses it as the container id.
     */
    private int HEIGHT,WIDTH,ID;
    private float RATIO;
    /**
     * CHILD is the view most recently inflated by replaceView, addView(int) or addView_Weight;
     * removeEvents acts on it.
     */
    private View CHILD;
    /**
     * Inside the anonymous pre-draw listener, this is the listener itself, so the ViewManager is
     * passed to Listener.load through this field.
     */
    private ViewManager self;
    private Listener on;

    /**
     * Static, so it holds the fragment from the latest addFragment call across all instances.
     */
    public static Fragment currentFragment;

    interface Listener {
        void load(ViewManager self,View view,Context context);
    }

    public int getWith(){
        return WIDTH;
    }

    public int getHeight(){
        return HEIGHT;
    }

    public float getRatio(){
        return RATIO;
    }

    public ViewManager(final Context context, final ViewGroup view, final Listener on){
        MAIN = view;
        this.context = context;
        this.on = on;
        self = this;
        // The listener removes itself first, so it runs only once. Returning true lets that frame
        // draw. RATIO is height over width, e.g. 1920/1080 ≈ 1.78.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                WIDTH = (int) MAIN.getMeasuredWidth();
                HEIGHT = (int) MAIN.getMeasuredHeight();
                RATIO = ((float)HEIGHT/WIDTH);
                if(on != null)
                    on.load(self,MAIN,context);
                return true;
            }
        });
    }

    public ViewManager(final Context context, final int id, final Listener on){
        // The context must be an Activity. MAIN is the view with this id in its current layout.
        final ViewGroup view = MAIN=((Activity)context).findViewById(id);
        this.ID = id;
        this.context = context;
        this.on = on;
        self = this;
        MAIN.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                WIDTH = (int) MAIN.getMeasuredWidth();
                HEIGHT = (int) MAIN.getMeasuredHeight();
                RATIO = ((float)HEIGHT/WIDTH);
                if(on != null)
                    on.load(self,MAIN,context);
                return true;
            }
        });
    }

    public ViewManager(Context context, int id){
        // A null context leaves every field at its default. The sizes are whatever the container
        // has measured at this moment.
        if(context != null) {
            ViewGroup view = ((Activity) context).findViewById(id);
            this.MAIN = view;
            this.ID = id;
            if (view != null) {
                this.WIDTH = (int) MAIN.getMeasuredWidth();
                this.HEIGHT = (int) MAIN.getMeasuredHeight();
            }
            this.MAIN = view;
            this.context = context;
        }
    }

    /**
     * Uses the given width and height as the percentage base instead of measuring the container.
     */
    public ViewManager(Context context, int id, int width, int height){
        MAIN=((Activity)context).findViewById(id);
        this.ID = id;
        this.WIDTH = width;
        this.HEIGHT = height;
        this.MAIN = MAIN;
        this.context = context;
    }

    public ViewManager(Context context, View view){
        MAIN=(ViewGroup) view;
        MAIN=(ViewGroup) MAIN;
        WIDTH = (int) MAIN.getMeasuredWidth();
        HEIGHT = (int) MAIN.getMeasuredHeight();
        this.context = context;
    }

    public ViewManager(Context context, ViewGroup vg){
        MAIN=vg;
        MAIN=(ViewGroup) MAIN;
        WIDTH = (int) MAIN.getMeasuredWidth();
        HEIGHT = (int) MAIN.getMeasuredHeight();
        this.context = context;
    }

    /**
     * Swaps the click listener of the last inflated child for one that does nothing.
     * setOnClickListener also marks the view clickable, so taps stop at CHILD. This needs CHILD to
     * have been set by an earlier inflate.
     */
    public View removeEvents(){
        CHILD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        return CHILD;
    }

    /**
     * Percent of the stored width, rounded: with WIDTH 1080, getW(25) = 270.
     */
    private int getW(float percent){
        return Math.round((percent/100)*WIDTH);
    }


    private int getH(float percent){
        return Math.round((percent/100)*HEIGHT);
    }

    /**
     * Converts dp to pixels with the screen density: 16 dp at density 2.0 gives 32 px.
     */
    private int getDp(float dp){
        float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * scale);
    }

    public static int getDp(Context context,float dp){
        float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * scale);
    }

    public LinearLayout.LayoutParams getLayoutParams(){
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * setMargins takes left, top, right, bottom, so the argument named top becomes the left margin
     * as a percent of width, and left becomes the top margin as a percent of height.
     */
    public LinearLayout.LayoutParams getLayoutParams(float top,float left){
        LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(getW(top),getH(left),0,0);
        return params;
    }

    public LinearLayout.LayoutParams getLayoutParams(float top,float left,float width){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getW(width),LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(getW(top),getH(left),0,0);
        return params;
    }

    /**
     * The margins here are in dp and go to setMargins in the order left, top, right, bottom, so
     * top sets the left margin and right sets the bottom one.
     */
    public LinearLayout.LayoutParams wrap_content_params(float top,float left,float bottom,float right){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(getDp(top),getDp(left),getDp(bottom),getDp(right));
        return params;
    }

    /**
     * A width of 0 means wrap-content width and a height of 0 means wrap-content height. Width is
     * tested first, so (…, 0, 0) gives wrap width with a height of getH(0) = 0.
     */
    public RelativeLayout.LayoutParams getLayoutParams(float top,float left,float width,float height){
        if(width == 0) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getH(height));
            params.setMargins(getW(top), getH(left), 0, 0);
            return params;
        }
        else if(height == 0){
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getW(width), LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(getW(top), getH(left), 0, 0);
            return params;
        }else{
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getW(width), getH(height));
            params.setMargins(getW(top), getH(left), 0, 0);
            return params;
        }
    }

    /**
     * Width is a percent of the container and height follows from the ratio: WIDTH 1000, width 50,
     * ratio 0.5 gives 500 × 250 px.
     */
    public LinearLayout.LayoutParams getLayoutParamsRH(float top,float left,float width,float ratio){
        width = getW(width);
        ratio = Math.round(width*ratio);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) width,(int) ratio);
        params.setMargins(getW(top),getH(left),0,0);
        return params;
    }

    /**
     * The mirror of getLayoutParamsRH: height is a percent of the container and width = height ×
     * ratio.
     */
    public LinearLayout.LayoutParams getLayoutParamsRW(float top,float left,float height,float ratio){
        height = getH(height);
        ratio = Math.round(height*ratio);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) ratio,(int) height);
        params.setMargins(getW(top),getH(left),0,0);
        return params;
    }

    /**
     * Inflating with a null root ignores the root layout params from the XML. addView then gives
     * the child MAIN's default params.
     */
    public View replaceView(int layout){
        MAIN.removeAllViews();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        CHILD = inflater.inflate(layout, null);
        MAIN.addView(CHILD);
        return CHILD;
    }

    public View addView(int layout){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        CHILD = inflater.inflate(layout, null);
        if(this.MAIN!=null)
            this.MAIN.addView(CHILD);
        return CHILD;
    }

    public void addView(View view){
        this.MAIN.addView(view);
    }

    /**
     * The cast needs the child's params to be LinearLayout.LayoutParams, which holds when MAIN is
     * a LinearLayout. A weight of 1 lets the child share the spare space.
     */
    public View addView_Weight(int layout){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        CHILD = inflater.inflate(layout, null);
        if(this.MAIN!=null)
            this.MAIN.addView(CHILD);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) CHILD.getLayoutParams();
        params.weight = 1.0f;
        CHILD.setLayoutParams(params);
        return CHILD;
    }

    /**
     * Width and height are passed straight to LinearLayout.LayoutParams, as pixels or
     * MATCH_PARENT/WRAP_CONTENT.
     */
    public View addView_LayoutParams(int layout,int width,int height){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layout, null);
        if(this.MAIN!=null)
            this.MAIN.addView(view);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,height);
        view.setLayoutParams(params);
        return view;
    }


    public ViewGroup getView(){
        return this.MAIN;
    }

    public boolean isNull(){
        return MAIN==null;
    }


    public <T extends View> T find(int id){
        return MAIN.findViewById(id);
    }

    public EditText findEditText(int id){
        return (EditText)MAIN.findViewById(id);
    }

    public TextView findTextView(int id){
        return (TextView)MAIN.findViewById(id);
    }


    public void removeAllViews(){
        MAIN.removeAllViews();
    }

    public void removeView(View view){
        MAIN.removeView(view);
    }

    /**
     * Climbs at most count levels and stops at the topmost ancestor: count 0 returns MAIN, and
     * count 3 with only two ancestors returns the second.
     */
    public ViewParent parent(int count){
        ViewParent parent = MAIN;
        for(int i = 0;i < count;i++)
            if(parent.getParent() != null)
                parent = parent.getParent();
        return parent;
    }

    /**
     * Replaces whatever fragment is in container ID. commitAllowingStateLoss lets the commit run
     * even after the activity has saved its state. The context must be a FragmentActivity.
     */
    public void addFragment(Fragment fragment){
        ((FragmentActivity)context).getSupportFragmentManager().beginTransaction().replace(this.ID,fragment).commitAllowingStateLoss();
        currentFragment = fragment;
    }


    /**
     * Clears MAIN's plain child views before adding the fragment to the same container.
     */
    public void replaceFragment(Fragment fragment){
        this.MAIN.removeAllViews();
        addFragment(fragment);
    }


}
