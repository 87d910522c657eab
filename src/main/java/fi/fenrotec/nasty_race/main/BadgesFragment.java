/*
 * Shows the logged-in driver's badges in a list loaded from the backend. onCreateView builds the
 * ListView and its BadgesAdapter, then starts updateBadges, which runs AsyncUpdateBadgesCall
 * against "my/badges/" behind a progress dialog. When the call finishes, the parsed badges replace
 * the adapter's contents and the list redraws. BadgesAdapter renders each row, fetching the image
 * through the application's shared CachingImageDownloader. The adapter, list view and application
 * are held in fields that both inner classes read.
 */
package fi.fenrotec.nasty_race.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fi.fenrotec.nasty_race.Configs;
import fi.fenrotec.nasty_race.NastyRaceApplication;
import fi.fenrotec.nasty_race.R;
import fi.fenrotec.nasty_race.backend.AsyncLoggedInBackendGetCall;
import fi.fenrotec.nasty_race.backend.Response;
import fi.fenrotec.nasty_race.helper.NotificationDialogBuilder;
import fi.fenrotec.nasty_race.helper.Utilities;
import fi.fenrotec.nasty_race.model.Badge;
import fi.fenrotec.support.http_image_tools.CachingImageDownloader;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BadgesFragment extends Fragment {

	/**
	 * Background GET for the badge list; its result is applied on the UI thread in onPostExecute,
	 * which writes into the fragment's adapter and list view.
	 */
	private final class AsyncUpdateBadgesCall extends
			AsyncLoggedInBackendGetCall {

		private AsyncUpdateBadgesCall(final Activity activity,
				final ProgressDialog progressDialog) {
			super(activity, "my/badges/", progressDialog);
		}

		@Override
		protected void onPostExecute(final Response result) {
			// The superclass runs first, before the result is examined.
			super.onPostExecute(result);
			if (result.succeeded()) {
				JSONArray jsonArray;
				try {
					jsonArray = new JSONArray(result.getMessage());
					// All badges are parsed into a separate list before the adapter is touched, so
					// a JSONException partway through leaves the old badges on screen.
					final List<Badge> newBadges = new ArrayList<Badge>(
							jsonArray.length());
					for (int i = 0; i < jsonArray.length(); i++) {
						newBadges.add(new Badge(jsonArray.getJSONObject(i)));
					}
					// Clearing and refilling replaces rather than appends, so repeated updates
					// never duplicate entries.
					badges.clear();
					for (final Badge badge : newBadges) {
						badges.add(badge);
					}
					badges.notifyDataSetChanged();
					listView.invalidate();
					Toast.makeText(activity, "Badges updated",
							Toast.LENGTH_SHORT).show();
				} catch (JSONException jsonEx) {
					jsonEx.printStackTrace();
					new NotificationDialogBuilder(activity).createNotification(
							R.string.badges_error_title, R.string.json_error)
							.show();
				}
			} else {
				// A failed call shows an error built from the Response itself instead of the fixed
				// JSON error message.
				new NotificationDialogBuilder(activity)
						.createDynamicErrorNotification(
								R.string.badges_error_title, result).show();
			}
		}
	}

	private final class BadgesAdapter extends ArrayAdapter<Badge> {

		/**
		 * Comes from the application, so rows share one downloader and its cache.
		 */
		private CachingImageDownloader downloader;

		private BadgesAdapter(final Context context,
				final int textViewResourceId) {
			super(context, textViewResourceId);
			// Reads the fragment's application field, which onCreateView must set before this
			// adapter is constructed.
			downloader = application.getImageDownloader();
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			final class ViewHolder {
				public final ImageView image;
				public final TextView header;
				public final TextView description;
				public final ProgressBar progressBar;

				ViewHolder(final ImageView image, final TextView header,
						final TextView description,
						final ProgressBar progressBar) {
					this.image = image;
					this.header = header;
					this.description = description;
					this.progressBar = progressBar;
				}
			}
			View view;
			ViewHolder holder;
			// A recycled row already carries its ViewHolder in its tag, so inflating and the
			// findViewById lookups happen only for new rows.
			if (convertView == null) {
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.badge, parent, false);
				holder = new ViewHolder((ImageView) view
						.findViewById(R.id.image), (TextView) view
						.findViewById(R.id.header), (TextView) view
						.findViewById(R.id.description),
						(ProgressBar) view.findViewById(R.id.progress_bar));
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			final Badge badge = getItem(position);
			// The image is set on every call, including for recycled rows, so a reused row is
			// switched to the current badge's image.
			try {
				downloader.setImage(
						Configs.getServiceAssetURL(badge.getImagePath()),
						holder.image, holder.progressBar);
			} catch (MalformedURLException e) {
				// A bad asset URL only skips the image; the header and description below are still
				// filled in.
				e.printStackTrace();
			}
			holder.header.setText(badge.getHeader());
			holder.description.setText(badge.getDescription());
			return view;
		}
	}

	private NastyRaceApplication application;
	private ListView listView;
	private ArrayAdapter<Badge> badges;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		listView = (ListView) inflater.inflate(R.layout.badges, container,
				false);

		// Must run before the adapter is built, since the BadgesAdapter constructor reads this
		// field.
		application = Utilities.getApplication(this);
		badges = new BadgesAdapter(getActivity(), R.layout.badge);
		listView.setAdapter(badges);

		updateBadges();
		return listView;
	}

	private void updateBadges() {
		// With no logged-in driver, nothing is requested and the list stays empty.
		if (application.driverHasLoggedIn()) {
			final ProgressDialog progressDialog = ProgressDialog.show(
					getActivity(), getResources().getString(
							R.string.title_progress_indicator), getResources()
							.getString(R.string.message_updating_badges), true);
			new AsyncUpdateBadgesCall(getActivity(), progressDialog).execute();
		}
	}
}
