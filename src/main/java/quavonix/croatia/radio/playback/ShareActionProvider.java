package quavonix.croatia.radio.playback;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.view.ActionProvider;

/**
 * Action provider for the share menu item: an {@link ActivityChooserView} over the activities
 * that take the share intent, ranked by the choices kept in the history file.
 */
public class ShareActionProvider extends ActionProvider {
    private final Context context;
    /**
     * The model keeps the name it was built with, so a(String) must come before the first model()
     * call.
     */
    private String historyFileName = "share_history.xml";
    private DataModel model;

    public ShareActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Sets the history file; call it before {@link #a(Intent)}.
     */
    public void a(String historyFileName) {
        this.historyFileName = historyFileName;
    }

    /**
     * Sets the intent the chosen activity is started with.
     */
    public void a(Intent shareIntent) {
        // The first call builds the model, and from then on the history file name is fixed.
        model().setIntent(shareIntent);
    }

    @Override
    public View onCreateActionView() {
        ActivityChooserView view = new ActivityChooserView(context);
        view.mAdapter.setDataModel(model());
        view.mProvider = this;
        TypedValue value = new TypedValue();
        // true resolves references, so resourceId is the final drawable.
        context.getTheme().resolveAttribute(R.attr.actionModeShareDrawable, value, true);
        ImageView image = (ImageView) view.mExpandActivityOverflowButton.findViewById(R.id.abs__image);
        image.setImageDrawable(context.getResources().getDrawable(value.resourceId));
        return view;
    }

    /**
     * Built once and shared by a(Intent) and every action view made here.
     */
    private DataModel model() {
        if (model == null) {
            model = new DataModel(context, historyFileName);
        }
        return model;
    }
}
