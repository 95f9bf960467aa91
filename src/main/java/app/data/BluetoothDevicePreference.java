/*
 * Provides a settings entry that lets the user pick one paired Bluetooth device. It persists the
 * device's address as a string and shows the device's name as the summary. The dialog lists bonded
 * devices through the inner adapter, or shows a message instead when Bluetooth is disabled or
 * absent. On restore, the stored address is matched against bonded devices to recover the name.
 */
package app.data;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Set;

import pl.pridatro.terminal.R;

public class BluetoothDevicePreference extends DialogPreference {
	
	
	public BluetoothDevicePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default value is read as a plain string, matching the persisted address type.
		return a.getString(index);
	}	
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		
		if (adapter != null) {
			if (adapter.isEnabled()) {
				// Get a list of currently paired devices
				Set<BluetoothDevice> devices = adapter.getBondedDevices();
				
				final BluetoothDeviceAdapter deviceAdapter = new BluetoothDeviceAdapter(getContext(), devices);
				
				// The checked row is always index 0, whatever address is stored. A click persists
				// that row's address, shows its name and closes the dialog.
				builder.setSingleChoiceItems(deviceAdapter, 0, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						persistString(((BluetoothDevice) deviceAdapter.getItem(which)).getAddress());
						setSummary(((BluetoothDevice) deviceAdapter.getItem(which)).getName());
						
						dialog.dismiss();
					}
				});
			} else {
				builder.setMessage(R.string.bluetooth_disabled);
			}
		} else	{
			builder.setMessage(R.string.bluetooth_not_supported);
		}				
		
		// DialogPreference adds an OK button before calling this method; null text removes it, so
		// picking a row is the only way to save.
		builder.setPositiveButton(null, null);
	}
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		final String value;
		
		// A null value means nothing was stored and no default was given, so the summary is left
		// as is.
		if (restore) value = getPersistedString(null);
		else value = (String)defaultValue;
		
		if (value != null) {
			// If Bluetooth is enabled but no bonded device has the stored address, the loop finds
			// nothing and the summary is left unchanged.
			if (adapter != null && adapter.isEnabled()) {
				for (final BluetoothDevice device : adapter.getBondedDevices()) {
					if (value.equals(device.getAddress())) {
						setSummary(device.getName());
						return;
					}
				}
			} else{
				// Without a usable adapter the name cannot be looked up, so the raw stored address
				// is shown in parentheses.
				setSummary("("+value+")");
			}
		}
	}
	
	public class BluetoothDeviceAdapter extends ArrayAdapter<BluetoothDevice> {
		public BluetoothDeviceAdapter(Context context, Set<BluetoothDevice> devices) {
			// The set is copied into an array so each row position maps to a fixed device for
			// getItem(which).
			super(context, R.layout.list_bluetooth_device, devices.toArray(new BluetoothDevice[0]));
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused; a layout is inflated only when none is offered.
			if (convertView == null) {
				final LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(R.layout.list_bluetooth_device, null);
			}			
			
			final TextView txtName   = (TextView)convertView.findViewById(R.id.txtName);
			final TextView txtAddress = (TextView)convertView.findViewById(R.id.txtAddress);
			
			txtName   .setText(getItem(position).getName());
			txtAddress.setText(getItem(position).getAddress());
			
			return convertView;
		}
	}
	
}
