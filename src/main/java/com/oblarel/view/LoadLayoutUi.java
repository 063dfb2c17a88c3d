/*
 * Puts loading, empty and error states over a content view inside one container. Each state layout
 * is inflated the first time it is shown, added to the container and then reused, so later calls
 * only change visibility. Every show method hides the other two states and sets the content's
 * visibility. Loading is the only state that can leave the content visible. Instances come only
 * from Builder.create(...).build(); the builder can swap the error layout before build.
 */
package com.oblarel.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.view.customview.LoadAnimationView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * Adds loading, empty and error layouts to a container beside its content view and shows one
 * state at a time. The error layout's button asks the controller to load again.
 */
public class LoadLayoutUi implements ILoadLayoutUi {
    private final Context context;
    private final ILoadLayoutController controller;
    private final ViewGroup container;
    private final View contentView;
    /**
     * Error layout and the ids of its message and retry views, copied from the builder when build
     * is called.
     */
    private final int reloadLayoutId;
    private final int reloadTextId;
    private final int reloadButtonId;

    /**
     * Null until its show method first runs; once inflated it stays in the container for the life
     * of this object.
     */
    private View loadingLayout;
    private LoadAnimationView loadingView;
    private View emptyLayout;
    private TextView emptyTextView;
    private View errorLayout;
    private TextView errorTextView;
    /**
     * Null until setEmptyText is called; showEmpty then falls back to the loading_no_data string.
     */
    private String emptyText;

    private LoadLayoutUi(Builder builder) {
        context = builder.context;
        controller = builder.controller;
        container = builder.container;
        contentView = builder.contentView;
        reloadLayoutId = builder.reloadLayoutId;
        reloadTextId = builder.reloadTextId;
        reloadButtonId = builder.reloadButtonId;
    }

    @Override
    public void showLoading(boolean overContent) {
        hide(emptyLayout);
        hide(errorLayout);
        // loadingView is found together with loadingLayout, so once the layout exists the
        // animation view exists too.
        if (loadingLayout == null) {
            loadingLayout = addLayout(R.layout.view_load_loading);
            loadingView = (LoadAnimationView) loadingLayout.findViewById(R.id.load_layout_animation);
        }
        loadingLayout.setVisibility(View.VISIBLE);
        loadingView.startLoading();
        // True keeps the content under the animation; false hides it, so only the loading layout
        // is left.
        setContentVisible(overContent);
    }

    @Override
    public void showContent() {
        hideLoading();
        hide(emptyLayout);
        hide(errorLayout);
        setContentVisible(true);
    }

    @Override
    public void setEmptyText(String text) {
        emptyText = text;
    }

    @Override
    public void showEmpty(String text) {
        hideLoading();
        hide(errorLayout);
        if (emptyLayout == null) {
            emptyLayout = addLayout(R.layout.view_load_empty);
            emptyTextView = (TextView) emptyLayout.findViewById(R.id.tv_load_empty);
        }
        // A non-empty argument wins; otherwise emptyText, then loading_no_data. For example, after
        // setEmptyText("No trips"), showEmpty(null) shows "No trips" and showEmpty("") does too.
        if (TextUtils.isEmpty(text)) {
            text = TextUtils.isEmpty(emptyText) ? context.getString(R.string.loading_no_data) : emptyText;
        }
        emptyTextView.setText(text);
        emptyLayout.setVisibility(View.VISIBLE);
        setContentVisible(false);
    }

    @Override
    public void showDefaultEmpty() {
        showEmpty(null);
    }

    @Override
    public void showError(String text) {
        hideLoading();
        hide(emptyLayout);
        if (errorLayout == null) {
            // A layout set through setReloadLayout may lack the text or button id; each is checked
            // for null before use.
            errorLayout = addLayout(reloadLayoutId);
            errorTextView = (TextView) errorLayout.findViewById(reloadTextId);
            View reloadButton = errorLayout.findViewById(reloadButtonId);
            if (reloadButton != null) {
                reloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // A null controller is allowed; the retry button then does nothing.
                        if (controller != null) {
                            controller.showLoadLayout();
                        }
                    }
                });
            }
        }
        if (errorTextView != null) {
            // A null or empty text falls back to the http_error_netfailed string.
            errorTextView.setText(TextUtils.isEmpty(text) ? context.getString(R.string.http_error_netfailed) : text);
        }
        errorLayout.setVisibility(View.VISIBLE);
        setContentVisible(false);
    }

    @Override
    public void showDefaultError() {
        showError(null);
    }

    private View addLayout(int layoutId) {
        // Inflating with the container but without attaching gives the view the container's layout
        // params type; addView then adds it once at full size after the existing children.
        View view = LayoutInflater.from(context).inflate(layoutId, container, false);
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    private void hideLoading() {
        // Runs before the loading layout exists without failing, so showContent and the others can
        // be called first.
        if (loadingLayout != null) {
            loadingView.stopLoading();
            loadingLayout.setVisibility(View.GONE);
        }
    }

    private void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    private void setContentVisible(boolean visible) {
        // With no content view, only the state layouts change.
        if (contentView != null) {
            contentView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static class Builder {
        private final Context context;
        private final ILoadLayoutController controller;
        private final ViewGroup container;
        private final View contentView;
        /**
         * Defaults used when setReloadLayout is never called.
         */
        private int reloadLayoutId = R.layout.view_load_error;
        private int reloadTextId = R.id.tv_load_error;
        private int reloadButtonId = R.id.btn_load_retry;

        private Builder(Context context, ILoadLayoutController controller, ViewGroup container, View contentView) {
            this.context = context;
            this.controller = controller;
            this.container = container;
            this.contentView = contentView;
        }

        /**
         * container receives the state layouts; contentView is the view they take turns with.
         */
        public static Builder create(Context context, ILoadLayoutController controller, ViewGroup container, View contentView) {
            return new Builder(context, controller, container, contentView);
        }

        /**
         * Replaces the error layout: textId names its message view, buttonId its retry button.
         */
        public Builder setReloadLayout(int layoutId, int textId, int buttonId) {
            // Takes effect only if called before build, because build copies these ids into the
            // new instance.
            reloadLayoutId = layoutId;
            reloadTextId = textId;
            reloadButtonId = buttonId;
            return this;
        }

        public LoadLayoutUi build() {
            return new LoadLayoutUi(this);
        }
    }
}
