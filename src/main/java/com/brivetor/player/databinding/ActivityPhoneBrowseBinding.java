/*
 * Holds typed references to the views of the activity_phone_browse layout, so callers never look
 * them up by ID themselves. Callers either inflate the layout through one of the two inflate
 * methods or hand an already inflated root to bind. Both routes end in bind, which finds each
 * required child. It throws a NullPointerException naming the first absent view; otherwise it
 * builds the immutable holder through the private constructor. The root must be a LinearLayout,
 * and getRoot hands it back.
 */
package com.brivetor.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.brivetor.player.R;

public final class ActivityPhoneBrowseBinding {
    @NonNull
    public final FrameLayout adBannerBrowse;
    @NonNull
    public final ImageButton btnBackDashboard;
    @NonNull
    public final LinearLayout btnCategoryPicker;
    @NonNull
    public final ImageButton btnChannelSort;
    @NonNull
    public final ImageButton btnOpenSearch;
    @NonNull
    public final ImageButton btnOpenSettings;
    @NonNull
    public final LinearLayout categoryBarPortrait;
    @NonNull
    public final RecyclerView categorySidebar;
    @NonNull
    public final HorizontalScrollView categorySidebarChips;
    @NonNull
    public final LinearLayout categorySidebarChipsInner;
    @NonNull
    public final LinearLayout contentContainer;
    @NonNull
    public final TextView contentError;
    @NonNull
    public final RecyclerView contentGrid;
    @NonNull
    public final ProgressBar contentProgress;
    @NonNull
    public final ImageView previewLogo;
    @NonNull
    public final TextView previewMeta;
    @NonNull
    public final LinearLayout previewPanel;
    @NonNull
    public final TextView previewTag;
    @NonNull
    public final TextView previewTitle;
    @NonNull
    public final LinearLayout sidebarAndGrid;
    @NonNull
    public final View sidebarDivider;
    @NonNull
    public final LinearLayout tabsContainer;
    @NonNull
    public final TextView tvActiveCategoryName;
    /**
     * Kept private and exposed only through getRoot, so the root reference cannot be reassigned or
     * confused with a child view.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Private so that instances come only from bind, which checks every argument first; the
     * constructor itself just stores what it is given.
     */
    private ActivityPhoneBrowseBinding(@NonNull LinearLayout rootView,
                                       @NonNull FrameLayout adBannerBrowse,
                                       @NonNull ImageButton btnBackDashboard,
                                       @NonNull LinearLayout btnCategoryPicker,
                                       @NonNull ImageButton btnChannelSort,
                                       @NonNull ImageButton btnOpenSearch,
                                       @NonNull ImageButton btnOpenSettings,
                                       @NonNull LinearLayout categoryBarPortrait,
                                       @NonNull RecyclerView categorySidebar,
                                       @NonNull HorizontalScrollView categorySidebarChips,
                                       @NonNull LinearLayout categorySidebarChipsInner,
                                       @NonNull LinearLayout contentContainer,
                                       @NonNull TextView contentError,
                                       @NonNull RecyclerView contentGrid,
                                       @NonNull ProgressBar contentProgress,
                                       @NonNull ImageView previewLogo,
                                       @NonNull TextView previewMeta,
                                       @NonNull LinearLayout previewPanel,
                                       @NonNull TextView previewTag,
                                       @NonNull TextView previewTitle,
                                       @NonNull LinearLayout sidebarAndGrid,
                                       @NonNull View sidebarDivider,
                                       @NonNull LinearLayout tabsContainer,
                                       @NonNull TextView tvActiveCategoryName) {
        this.rootView = rootView;
        this.adBannerBrowse = adBannerBrowse;
        this.btnBackDashboard = btnBackDashboard;
        this.btnCategoryPicker = btnCategoryPicker;
        this.btnChannelSort = btnChannelSort;
        this.btnOpenSearch = btnOpenSearch;
        this.btnOpenSettings = btnOpenSettings;
        this.categoryBarPortrait = categoryBarPortrait;
        this.categorySidebar = categorySidebar;
        this.categorySidebarChips = categorySidebarChips;
        this.categorySidebarChipsInner = categorySidebarChipsInner;
        this.contentContainer = contentContainer;
        this.contentError = contentError;
        this.contentGrid = contentGrid;
        this.contentProgress = contentProgress;
        this.previewLogo = previewLogo;
        this.previewMeta = previewMeta;
        this.previewPanel = previewPanel;
        this.previewTag = previewTag;
        this.previewTitle = previewTitle;
        this.sidebarAndGrid = sidebarAndGrid;
        this.sidebarDivider = sidebarDivider;
        this.tabsContainer = tabsContainer;
        this.tvActiveCategoryName = tvActiveCategoryName;
    }

    /**
     * Returns the same LinearLayout that was passed to bind, so it can be added to a window or
     * parent once the fields are wired up.
     */
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attachment, so layout parameters declared on the root element
     * are not applied until something adds the root elsewhere.
     */
    @NonNull
    public static ActivityPhoneBrowseBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because addView is then called on it.
     * When it is false, parent may be null, and the root is returned detached either way until
     * addView runs.
     */
    @NonNull
    public static ActivityPhoneBrowseBinding inflate(@NonNull LayoutInflater inflater,
                                                     @Nullable ViewGroup parent,
                                                     boolean attachToParent) {
        // Passing parent with attachToRoot false lets LayoutInflater build LayoutParams from the
        // parent while still returning the layout's own root rather than the parent.
        View root = inflater.inflate(R.layout.activity_phone_browse, parent, false);
        // Attachment is done here by hand instead of by the inflater, so the value handed to bind
        // is always the inflated root itself.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up every required child under rootView in a fixed order, one ID at a time. The first
     * lookup that returns null jumps out of the labelled block, so the reported ID is the earliest
     * missing one in this order. When all lookups succeed, the views go straight into the
     * constructor.
     */
    @NonNull
    public static ActivityPhoneBrowseBinding bind(@NonNull View rootView) {
        // Declared outside the labelled block so it stays in scope after a break, and then holds
        // the ID of the lookup that failed.
        int id;
        // A break out of this label skips the return, which is the only way execution can reach
        // the code after the block.
        missingId: {
            id = R.id.adBannerBrowse;
            // ViewBindings.findChildViewById searches the views beneath rootView and returns null
            // when none carries this ID.
            FrameLayout adBannerBrowse = ViewBindings.findChildViewById(rootView, id);
            // Each null check must come before the next assignment to id; otherwise the error
            // would name the wrong view.
            if (adBannerBrowse == null) {
                break missingId;
            }

            id = R.id.btnBackDashboard;
            ImageButton btnBackDashboard = ViewBindings.findChildViewById(rootView, id);
            if (btnBackDashboard == null) {
                break missingId;
            }

            id = R.id.btnCategoryPicker;
            LinearLayout btnCategoryPicker = ViewBindings.findChildViewById(rootView, id);
            if (btnCategoryPicker == null) {
                break missingId;
            }

            id = R.id.btnChannelSort;
            ImageButton btnChannelSort = ViewBindings.findChildViewById(rootView, id);
            if (btnChannelSort == null) {
                break missingId;
            }

            id = R.id.btnOpenSearch;
            ImageButton btnOpenSearch = ViewBindings.findChildViewById(rootView, id);
            if (btnOpenSearch == null) {
                break missingId;
            }

            id = R.id.btnOpenSettings;
            ImageButton btnOpenSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnOpenSettings == null) {
                break missingId;
            }

            id = R.id.categoryBarPortrait;
            LinearLayout categoryBarPortrait = ViewBindings.findChildViewById(rootView, id);
            if (categoryBarPortrait == null) {
                break missingId;
            }

            id = R.id.categorySidebar;
            RecyclerView categorySidebar = ViewBindings.findChildViewById(rootView, id);
            if (categorySidebar == null) {
                break missingId;
            }

            id = R.id.categorySidebarChips;
            HorizontalScrollView categorySidebarChips = ViewBindings.findChildViewById(rootView, id);
            if (categorySidebarChips == null) {
                break missingId;
            }

            id = R.id.categorySidebarChipsInner;
            LinearLayout categorySidebarChipsInner = ViewBindings.findChildViewById(rootView, id);
            if (categorySidebarChipsInner == null) {
                break missingId;
            }

            id = R.id.contentContainer;
            LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
            if (contentContainer == null) {
                break missingId;
            }

            id = R.id.contentError;
            TextView contentError = ViewBindings.findChildViewById(rootView, id);
            if (contentError == null) {
                break missingId;
            }

            id = R.id.contentGrid;
            RecyclerView contentGrid = ViewBindings.findChildViewById(rootView, id);
            if (contentGrid == null) {
                break missingId;
            }

            id = R.id.contentProgress;
            ProgressBar contentProgress = ViewBindings.findChildViewById(rootView, id);
            if (contentProgress == null) {
                break missingId;
            }

            id = R.id.previewLogo;
            ImageView previewLogo = ViewBindings.findChildViewById(rootView, id);
            if (previewLogo == null) {
                break missingId;
            }

            id = R.id.previewMeta;
            TextView previewMeta = ViewBindings.findChildViewById(rootView, id);
            if (previewMeta == null) {
                break missingId;
            }

            id = R.id.previewPanel;
            LinearLayout previewPanel = ViewBindings.findChildViewById(rootView, id);
            if (previewPanel == null) {
                break missingId;
            }

            id = R.id.previewTag;
            TextView previewTag = ViewBindings.findChildViewById(rootView, id);
            if (previewTag == null) {
                break missingId;
            }

            id = R.id.previewTitle;
            TextView previewTitle = ViewBindings.findChildViewById(rootView, id);
            if (previewTitle == null) {
                break missingId;
            }

            id = R.id.sidebarAndGrid;
            LinearLayout sidebarAndGrid = ViewBindings.findChildViewById(rootView, id);
            if (sidebarAndGrid == null) {
                break missingId;
            }

            id = R.id.sidebarDivider;
            // Typed as a plain View, so any kind of view with this ID is accepted.
            View sidebarDivider = ViewBindings.findChildViewById(rootView, id);
            if (sidebarDivider == null) {
                break missingId;
            }

            id = R.id.tabsContainer;
            LinearLayout tabsContainer = ViewBindings.findChildViewById(rootView, id);
            if (tabsContainer == null) {
                break missingId;
            }

            id = R.id.tvActiveCategoryName;
            // Last lookup; past this check every local is non-null, matching the @NonNull fields.
            TextView tvActiveCategoryName = ViewBindings.findChildViewById(rootView, id);
            if (tvActiveCategoryName == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a LinearLayout, even when
            // every child was found.
            return new ActivityPhoneBrowseBinding((LinearLayout) rootView,
                    adBannerBrowse,
                    btnBackDashboard,
                    btnCategoryPicker,
                    btnChannelSort,
                    btnOpenSearch,
                    btnOpenSettings,
                    categoryBarPortrait,
                    categorySidebar,
                    categorySidebarChips,
                    categorySidebarChipsInner,
                    contentContainer,
                    contentError,
                    contentGrid,
                    contentProgress,
                    previewLogo,
                    previewMeta,
                    previewPanel,
                    previewTag,
                    previewTitle,
                    sidebarAndGrid,
                    sidebarDivider,
                    tabsContainer,
                    tvActiveCategoryName);
        }

        // Only reached after a break. The resource name, e.g. "com.brivetor.player:id/previewTag",
        // makes the failure identifiable in logs.
        String missingResourceName = rootView.getResources().getResourceName(id);
        // No partially filled binding is ever returned; the caller gets this exception rather than
        // null in a @NonNull field.
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }
}
