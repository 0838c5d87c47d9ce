package quavonix.croatia.radio.playback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogs {
	static AlertDialog create2(final Context context) {
		final String appName = context.getString(R.string.app_name);
		final String appVersion = "4.0.11/313";

		final String title = context.getString(R.string.about_dialog_title,
				appName);

		// The same themed wrapper is used for inflation and for the builder, so both the layout
		// and the dialog take their styling from R.style.AboutDialog.
		ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);

		final View content = View.inflate(themedContext, R.layout.about_dialog, null);

		TextView textView = (TextView) content.findViewById(R.id.app_version);
		if (textView != null) {
			textView.setText(Html.fromHtml(context.getString(
					R.string.about_dialog_app_version, readVersionName(context))));
		}

		textView = (TextView) content.findViewById(R.id.app_developer);
		if (textView != null) {
			textView.setText(Html.fromHtml(context.getString(
					R.string.about_dialog_developed_by, "<b>Acme Apps\u2122</b>")));
			textView.setVisibility(View.VISIBLE);
		}

		textView = (TextView) content.findViewById(R.id.build_version);
		if (textView != null) {
			textView.setText(context.getString(
					R.string.about_dialog_build_version, appVersion));
		}

		textView = (TextView) content.findViewById(R.id.copyright);
		if (textView != null) {
			textView.setText(context.getString(
					R.string.about_dialog_copyright, "2014"));
		}

		View view = content.findViewById(R.id.about_separator);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}

		view = content.findViewById(R.id.about_andromo);
		if (view != null) {
			view.setVisibility(View.GONE);
		}

		view = content.findViewById(R.id.andromo_logo);
		if (view != null) {
			view.setVisibility(View.GONE);
		}

		view = content.findViewById(R.id.andromo_banner);
		if (view != null) {
			view.setVisibility(View.GONE);
		}

		textView = (TextView) content.findViewById(R.id.custom_text);
		if (textView != null) {
			textView.setVisibility(View.GONE);
		}

		NoticeHelper.checkAnalyticsNotice();

		view = content.findViewById(R.id.analytics_notice);
		if (view != null) {
			view.setVisibility(View.GONE);
		}

		// A null listener on OK still closes the dialog, because AlertDialog buttons dismiss it by
		// default.
		return new AlertDialog.Builder(themedContext)
				.setTitle(title)
				.setView(content)
				.setPositiveButton(android.R.string.ok, null)
				.setIcon(R.drawable.ic_launcher_icon)
				.create();
	}

	/**
	 * Returns the installed package's versionName, or an empty string when the package manager
	 * cannot find this package.
	 */
	private static String readVersionName(final Context context) {
		String name = "";

		try {
			final PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			name = pi.versionName;
		} catch (final PackageManager.NameNotFoundException nnfe) {
			name = "";
		}

		return name;
	}
}
