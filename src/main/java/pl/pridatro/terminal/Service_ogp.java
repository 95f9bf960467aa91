package pl.pridatro.terminal;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Turns the order address (extra EXTRA_ADR) into places with the platform geocoder, on the
 * service's worker thread. The answer is the broadcast pl.pridatro.terminal.OSM_RESPONSE with the
 * address and three parallel lists: EXTRA_NAME (HTML-safe place names), EXTRA_LON and EXTRA_LAT
 * (degrees as "%.7f" with a dot, the form CDialogHistoria and the navigation apps read). The answer
 * is sent also when nothing is found or the lookup fails, with empty lists, so the waiting screen
 * enables its button again.
 */
@SuppressWarnings("deprecation")
public class Service_ogp extends IntentService {

	/** At most this many places are offered for one address. */
	private static final int MAX_RESULTS = 5;
	/** How long the worker thread waits for the geocoder's answer. */
	private static final int LOOKUP_TIMEOUT_S = 20;

	public Service_ogp() {
		super("Service_ogp");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String address = intent.getStringExtra("EXTRA_ADR");
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> lons = new ArrayList<String>();
		ArrayList<String> lats = new ArrayList<String>();
		if (address != null && address.length() > 0 && Geocoder.isPresent()) {
			for (Address a : lookup(address)) {
				if (!a.hasLatitude() || !a.hasLongitude()) continue;
				names.add(TextUtils.htmlEncode(placeName(a, address)));
				lons.add(String.format(Locale.UK, "%.7f", a.getLongitude()));
				lats.add(String.format(Locale.UK, "%.7f", a.getLatitude()));
			}
		}
		Intent answer = new Intent("pl.pridatro.terminal.OSM_RESPONSE");
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.setPackage(getPackageName());
		answer.putExtra("EXTRA_ADR", address);
		answer.putStringArrayListExtra("EXTRA_NAME", names);
		answer.putStringArrayListExtra("EXTRA_LON", lons);
		answer.putStringArrayListExtra("EXTRA_LAT", lats);
		sendBroadcast(answer);
	}

	/**
	 * The places the geocoder finds, or an empty list on an error or when it does not answer
	 * within LOOKUP_TIMEOUT_S. From API 33 the geocoder answers through a listener, which this
	 * worker thread waits for; before that the call itself blocks.
	 */
	private List<Address> lookup(String address) {
		Geocoder geocoder = new Geocoder(this);
		try {
			if (Build.VERSION.SDK_INT < 33) {
				List<Address> found = geocoder.getFromLocationName(address, MAX_RESULTS);
				return found != null ? found : new ArrayList<Address>();
			}
			final List<Address> result = new ArrayList<Address>();
			final CountDownLatch done = new CountDownLatch(1);
			geocoder.getFromLocationName(address, MAX_RESULTS, new Geocoder.GeocodeListener() {
				@Override
				public void onGeocode(List<Address> addresses) {
					synchronized (result) {
						result.addAll(addresses);
					}
					done.countDown();
				}

				@Override
				public void onError(String errorMessage) {
					Log.e("Service_ogp", "geocoder: " + errorMessage);
					done.countDown();
				}
			});
			done.await(LOOKUP_TIMEOUT_S, TimeUnit.SECONDS);
			synchronized (result) {
				return new ArrayList<Address>(result);
			}
		} catch (IOException e) {
			Log.e("Service_ogp", "geocoder", e);
		} catch (IllegalArgumentException e) {
			Log.e("Service_ogp", "geocoder", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return new ArrayList<Address>();
	}

	/** The address lines of a place joined with ", "; the feature name or the query without them. */
	private static String placeName(Address a, String query) {
		StringBuilder name = new StringBuilder();
		for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
			if (a.getAddressLine(i) == null) continue;
			if (name.length() > 0) name.append(", ");
			name.append(a.getAddressLine(i));
		}
		if (name.length() == 0 && a.getFeatureName() != null) name.append(a.getFeatureName());
		if (name.length() == 0) name.append(query);
		return name.toString();
	}
}
