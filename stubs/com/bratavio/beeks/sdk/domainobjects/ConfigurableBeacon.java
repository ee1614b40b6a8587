package com.bratavio.beeks.sdk.domainobjects;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bratavio.beeks.sdk.constants.BeaconType;
import com.bratavio.beeks.sdk.interfaces.BeaconConfigurationListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Stand-in for the beacon SDK, which can't be had here: a beacon that takes a connection. The
 * device itself is stood in by this object, which holds its settings: what its frames advertised
 * and, for the rest, the factory values below. Each command is answered on the main thread through
 * the BeaconConfigurationListener, as a BLE answer would be.
 */
public class ConfigurableBeacon extends Beacon {

    // Factory settings of the device.
    public static final String FACTORY_PASSWORD = "123456";
    public static final UUID FACTORY_UUID = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");
    public static final String FACTORY_URL = "https://www.example.com";
    public static final short FIRMWARE_REVISION = 363;
    public static final float BATTERY_VOLTAGE = 3.0f;
    /** Frame type, tx energy saving and tx standard in dBm, adv energy saving, adv standard. */
    private static final float[][] FACTORY_TX_ADV = {{1, -20, 0, 2f, 1f}, {2, -16, -4, 5f, 1f},
            {10, -12, 4, 2f, 0.5f}, {12, -8, 0, 5f, 1f}, {13, -20, -4, 5f, 2f}};
    /** Frame type: {connectable, non-connectable} rates. */
    private static final byte[][] FACTORY_RATES = {{1, 10, 20}, {10, 5, 10}, {12, 3, 6}};
    /** Disconnect interval, disconnect time-out, energy saving time-out. */
    private static final float[] FACTORY_ADVERTISEMENT = {1f, 30f, 60f};

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BeaconConfigurationListener mListener;
    protected boolean mConnected;
    private boolean mAdvertisedRead;

    private String mPassword = FACTORY_PASSWORD;
    private UUID mUUID = FACTORY_UUID;
    private int mMajor = 1;
    private int mMinor = 1;
    private String mURL = FACTORY_URL;
    private byte[] mNameSpace = new byte[10];
    private byte[] mInstanceId = new byte[6];
    protected final Map<Byte, byte[]> mTxPowers = new HashMap<>();
    protected final Map<Byte, float[]> mAdvIntervals = new HashMap<>();
    protected final Map<Byte, byte[]> mConnectionRates = new HashMap<>();

    public ConfigurableBeacon(BluetoothDevice device, BeaconType beaconType, Map<BeaconType, Beacon> group) {
        super(device, beaconType, group);
        for (float[] row : FACTORY_TX_ADV) {
            mTxPowers.put((byte) row[0], new byte[]{(byte) row[1], (byte) row[2]});
            mAdvIntervals.put((byte) row[0], new float[]{row[3], row[4]});
        }
        for (byte[] rates : FACTORY_RATES)
            mConnectionRates.put(rates[0], new byte[]{rates[1], rates[2]});
    }

    public void setBeaconConfigurationListener(BeaconConfigurationListener listener) {
        mListener = listener;
    }

    /** Posts an answer to the main thread, for the listener set by then. */
    protected void answer(final Consumer<BeaconConfigurationListener> call) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null)
                    call.accept(mListener);
            }
        });
    }

    /** True when connected; otherwise the command is refused. */
    protected boolean connected() {
        if (!mConnected)
            answer(BeaconConfigurationListener::onCommandToNotConnectedBeacon);
        return mConnected;
    }

    public void connect(Context context, String password) {
        mConnected = mPassword.equals(password);
        final boolean authenticated = mConnected;
        if (authenticated && !mAdvertisedRead)
            readAdvertised();
        answer(l -> l.onConnect(true, authenticated));
    }

    /** The device's settings start as its frames advertise them. */
    private void readAdvertised() {
        mAdvertisedRead = true;
        Map<BeaconType, Beacon> associations = getAssociations();
        IBeacon iBeacon = (IBeacon) associations.get(BeaconType.I_BEACON);
        if (iBeacon != null) {
            mUUID = iBeacon.getUUID();
            mMajor = iBeacon.getMajor();
            mMinor = iBeacon.getMinor();
        }
        EddystoneURLBeacon urlBeacon = (EddystoneURLBeacon) associations.get(BeaconType.EDDYSTONE_URL_BEACON);
        if (urlBeacon != null && urlBeacon.getURL() != null)
            mURL = urlBeacon.getURL();
        EddystoneUIDBeacon uidBeacon = (EddystoneUIDBeacon) associations.get(BeaconType.EDDYSTONE_UID_BEACON);
        if (uidBeacon != null) {
            mNameSpace = uidBeacon.getNameSpace();
            mInstanceId = uidBeacon.getInstanceId();
        }
    }

    public void disconnect() {
        mConnected = false;
        answer(BeaconConfigurationListener::onDisconnect);
    }

    /** Makes the device beep and blink; it gives no answer. */
    public void alert(boolean sound, boolean light) {
        connected();
    }

    public void setPassword(final String password) {
        if (connected()) {
            mPassword = password;
            answer(l -> l.onSetPassword(true));
        }
    }

    public void readFrameTypeConnectionRates(final byte advertisementType) {
        if (connected()) {
            final byte[] rates = mConnectionRates.get(advertisementType);
            if (rates == null)
                answer(BeaconConfigurationListener::onFailedToReadFrameTypeConnectionRates);
            else
                answer(l -> l.onReadFrameTypeConnectionRates(advertisementType, rates[0], rates[1]));
        }
    }

    public void readFrameTypeIntervalTxPower(final byte advertisementType) {
        if (connected()) {
            final byte[] tx = mTxPowers.get(advertisementType);
            final float[] adv = mAdvIntervals.get(advertisementType);
            if (tx == null)
                answer(BeaconConfigurationListener::onFailedToReadFrameTypeIntervalTxPower);
            else
                answer(l -> l.onReadFrameTypeIntervalTxPower(advertisementType, tx[0], tx[1], adv[0], adv[1]));
        }
    }

    public void readEddystoneURL() {
        final String url = mURL;
        if (connected())
            answer(l -> l.onReadEddystoneURL(url));
    }

    public void readEddystoneUID() {
        final byte[] nameSpace = mNameSpace.clone();
        final byte[] instanceId = mInstanceId.clone();
        if (connected())
            answer(l -> l.onReadEddystoneUID(nameSpace, instanceId));
    }

    public void readIBeaconUUID() {
        final UUID uuid = mUUID;
        if (connected())
            answer(l -> l.onReadIBeaconUUID(uuid));
    }

    public void readIBeaconMajorMinor() {
        final int major = mMajor;
        final int minor = mMinor;
        if (connected())
            answer(l -> l.onReadIBeaconMajorAndMinor(major, minor));
    }

    public void readDeviceStatus() {
        final float temperature = (float) getTemperature();
        if (connected())
            answer(l -> l.onReadDeviceStatus(BATTERY_VOLTAGE, temperature, FIRMWARE_REVISION));
    }

    public void readTemperature() {
        final double temperature = getTemperature();
        if (connected())
            answer(l -> l.onReadTemperature(temperature));
    }

    public void readAdvertisementSettings() {
        if (connected())
            answer(l -> l.onReadAdvertisementSettings(FACTORY_ADVERTISEMENT[0], FACTORY_ADVERTISEMENT[1],
                    FACTORY_ADVERTISEMENT[2]));
    }

    public void setIBeaconUUID(final UUID uuid) {
        if (!connected())
            return;
        if (uuid == null) {
            answer(BeaconConfigurationListener::onFailedToSetIBeaconUUID);
        } else {
            mUUID = uuid;
            answer(l -> l.onSetIBeaconUUID(uuid));
        }
    }

    public void setIBeaconMajorMinor(final int major, final int minor) {
        if (!connected())
            return;
        if (major < 0 || major > 0xFFFF || minor < 0 || minor > 0xFFFF) {
            answer(BeaconConfigurationListener::onFailedToSetIBeaconMajorAndMinor);
        } else {
            mMajor = major;
            mMinor = minor;
            answer(l -> l.onSetIBeaconMajorAndMinor(major, minor));
        }
    }

    public void setEddystoneUID(final byte[] nameSpace, final byte[] instanceId) {
        if (!connected())
            return;
        if (nameSpace == null || instanceId == null || nameSpace.length != 10 || instanceId.length != 6) {
            answer(BeaconConfigurationListener::onFailedToSetEddystoneUID);
        } else {
            mNameSpace = nameSpace.clone();
            mInstanceId = instanceId.clone();
            answer(l -> l.onSetEddystoneUID(nameSpace, instanceId));
        }
    }

    /** The encoded URL must fit the frame: its scheme code and at most 17 bytes. */
    public void setEddystoneUrl(final String url) {
        if (!connected())
            return;
        byte[] encoded = url == null ? null : EddystoneURLBeacon.encode(url);
        if (encoded == null || encoded.length - 1 > 17) {
            answer(BeaconConfigurationListener::onFailedToSetEddystoneURL);
        } else {
            mURL = url;
            answer(l -> l.onSetEddystoneURL(url));
        }
    }
}
