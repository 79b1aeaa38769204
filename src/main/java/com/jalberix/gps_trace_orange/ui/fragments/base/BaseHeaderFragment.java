/*
 * Wraps a subclass's content view in a shared header with a title, a menu toggle, a map toggle, a
 * back button and an accept button. onCreateView inflates the frame and binds the header views,
 * which also replays any saved accept-button animation. It then applies the layout chosen by
 * getHeaderType and adds the view from setContent into the content container. The accept button's
 * animation state lives in the fragment's arguments bundle, so the progress and finish methods
 * need non-null arguments. Finishing waits 500 ms through runOnWorkerThread, then resets the
 * button through runOnUiThread.
 */
package com.jalberix.gps_trace_orange.ui.fragments.base;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalberix.gps_trace_orange.R;

/*
 * Base class for all fragments which contains app header(title, toggle menu button,  map toggle button)
 */
public abstract class BaseHeaderFragment extends BaseFragment {

    /**
     * Arguments key whose string value replaces the header title when the view is built; an empty
     * or missing value leaves the layout's title.
     */
    public static final String HEADER_TITLE_TEXT = "header_title_text";
    /**
     * Arguments key holding the ordinal of the last accept-button animation, or -1 once a finish
     * animation has been reset.
     */
    private static final String ARGS_KEY_ANIMATION = "args_key_animation";
    private TextView mTitleTextView;
    private ImageView mMenuToggle, mMapToggle, mAccept, mBack;
    private ViewGroup mContentContainer;
    /**
     * Animation currently on the accept button; the delayed reset compares against it to see
     * whether a newer animation has replaced its own.
     */
    private AnimationDrawable acceptBtnAnimation;

    /**
     * Set title
     *
     * @param title string to show in header
     */
    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }

    protected void setAcceptVisibile(boolean isVisible){
        mAccept.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns null by default; a subclass whose header type contains the accept button must
     * override this, or initHeaderType throws.
     */
    protected View.OnClickListener getOnAcceptClickListener(){
        return null;
    }


    /**
     * The default type leaves every header view in the state the layout gives it.
     */
    protected HeaderType getHeaderType(){
        return HeaderType.MENU_TITLE_MAP;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_header, container, false);
        // Views must be bound before initHeaderType and setContent run, since both read the bound
        // fields.
        initViews(rootView);
        initHeaderType();
        mContentContainer.addView(setContent(inflater, container));

        return rootView;
    }

    private void initHeaderType(){
        if(getArguments() != null){
            String title = getArguments().getString(HEADER_TITLE_TEXT, "");
            if(!title.isEmpty()) setTitle(title);
        }

        // Header types that contain the accept button start with it GONE; subclasses reveal it
        // through setAcceptVisibile.
        switch (getHeaderType()) {
            case MENU_TITLE_MAP:
                break;
            case BACK_TITLE_ACCEPT_MAP:
                mMenuToggle.setVisibility(View.GONE);
                mBack.setVisibility(View.VISIBLE);
                mAccept.setVisibility(View.GONE);
                if(getOnAcceptClickListener() != null){
                    mAccept.setOnClickListener(getOnAcceptClickListener());
                }
                else{
                    throw new RuntimeException("Header Fragment with header type which contains accept button must override getOnAcceptClickListener method and return not null");
                }
                break;

            case MENU_TITLE_ACCEPT_MAP:
                mBack.setVisibility(View.GONE);
                mAccept.setVisibility(View.GONE);
                if(getOnAcceptClickListener() != null){
                    mAccept.setOnClickListener(getOnAcceptClickListener());
                }
                else{
                    throw new RuntimeException("Header Fragment with header type which contains accept button must override getOnAcceptClickListener method and return not null");
                }
                break;
            case BACK_TITLE:
                // INVISIBLE rather than GONE keeps the map toggle's space in the layout while
                // hiding it.
                mMapToggle.setVisibility(View.INVISIBLE);
                mMenuToggle.setVisibility(View.GONE);
                mBack.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Supplies the body placed in the content container; it is called after the header type has
     * been applied.
     */
    protected abstract View setContent(LayoutInflater inflater, ViewGroup container);

    private void initViews(View rootView) {
        mTitleTextView = (TextView) rootView.findViewById(R.id.title);

        mMenuToggle = (ImageView) rootView.findViewById(R.id.menu_toggle);
        mMapToggle = (ImageView) rootView.findViewById(R.id.map_toggle);
        mAccept = (ImageView) rootView.findViewById(R.id.accept);
        mBack = (ImageView) rootView.findViewById(R.id.back);
        mContentContainer = (ViewGroup) rootView.findViewById(R.id.content_container);
        // The saved animation is replayed before initHeaderType runs.
        restoreAnimation();
    }

    private void restoreAnimation() {

        if(getArguments() != null) {
            // A missing key reads as -1, which matches no ordinal, so nothing is replayed; SUCCESS
            // and FAIL rerun the finish animation, which schedules its own reset again.
            if (getArguments().getInt(ARGS_KEY_ANIMATION, -1) == Animation.PROGRESS.ordinal()) {
                startProgressAnimation();
            } else if (getArguments().getInt(ARGS_KEY_ANIMATION, -1) == Animation.SUCCESS.ordinal()) {
                finishProgressAnimation(true);
            } else if (getArguments().getInt(ARGS_KEY_ANIMATION, -1) == Animation.FAIL.ordinal()) {
                finishProgressAnimation(false);
            }
        }
    }

    protected void startProgressAnimation() {
        // The drawable resource must be an AnimationDrawable or the cast fails; PROGRESS is
        // recorded so a recreated view restarts the spinner.
        mAccept.setImageResource(R.drawable.settings_save_button_progress);
        acceptBtnAnimation = (AnimationDrawable) mAccept.getDrawable();
        acceptBtnAnimation.start();
        getArguments().putInt(ARGS_KEY_ANIMATION, Animation.PROGRESS.ordinal());
    }

    protected void finishProgressAnimation(final boolean success) {
        // The result is recorded before the animation starts, so a view recreated during the 500
        // ms delay replays the result.
        getArguments().putInt(ARGS_KEY_ANIMATION, success ? Animation.SUCCESS.ordinal() : Animation.FAIL.ordinal());
        mAccept.setImageResource(success ? R.drawable.settings_save_button_success : R.drawable.settings_save_button_error);
        acceptBtnAnimation = (AnimationDrawable) mAccept.getDrawable();
        acceptBtnAnimation.start();
        // Snapshot of this call's animation, used later to detect whether a newer start or finish
        // replaced it.
        final AnimationDrawable resultAnimation = acceptBtnAnimation;
        runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The result image stays up for 500 ms before the UI-thread reset runs; an
                    // interrupt only cuts the wait short.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A newer animation started meanwhile is left to run.
                        if (acceptBtnAnimation != resultAnimation) {
                            return;
                        }
                        // Clearing the key stops a later recreation from replaying a result that
                        // has already been shown.
                        getArguments().putInt(ARGS_KEY_ANIMATION, -1);
                        if (acceptBtnAnimation != null) {
                            acceptBtnAnimation.stop();
                        }

                        if(mAccept != null){
                            // Success hides the button; failure keeps it visible, and both restore
                            // the normal apply image.
                            if(success){
                                mAccept.setVisibility(View.GONE);
                            }
                            mAccept.setImageResource(R.drawable.apply);
                        }
                    }
                });
            }
        });
    }

    /**
     * Stored in arguments by ordinal, so reordering these constants changes how saved values are
     * read back.
     */
    private enum Animation {
        PROGRESS,
        SUCCESS,
        FAIL
    }

    public enum HeaderType{
        MENU_TITLE_MAP,
        BACK_TITLE_ACCEPT_MAP,
        MENU_TITLE_ACCEPT_MAP,
        BACK_TITLE
    }
}
