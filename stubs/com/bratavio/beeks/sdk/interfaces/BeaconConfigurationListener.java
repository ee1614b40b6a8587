package com.bratavio.beeks.sdk.interfaces;

import java.util.UUID;

/**
 * Stand-in for the beacon SDK, which can't be had here: the answers of a connected beacon.
 */
public interface BeaconConfigurationListener {
    void onConnect(boolean connected, boolean authenticated);

    void onDisconnect();

    void onConnectionExist();

    void onCommandToNotConnectedBeacon();

    void onReadConnectionSettings(int smallestAcceptableInterval, int highestAcceptableInterval,
                                  int connectionLatency, int connectionLostTimeout);

    void onSetConnectionSettings(int smallestAcceptableInterval, int highestAcceptableInterval,
                                 int connectionLatency, int connectionLostTimeout);

    void onFailedToReadConnectionSettings();

    void onFailedToSetConnectionSettings();

    void onReadTemperature(double temperature);

    void onFailedToReadTemperature();

    void onReadIBeaconUUID(UUID uuid);

    void onSetIBeaconUUID(UUID uuid);

    void onFailedToReadIBeaconUUID();

    void onFailedToSetIBeaconUUID();

    void onReadIBeaconMajorAndMinor(int major, int minor);

    void onSetIBeaconMajorAndMinor(int major, int minor);

    void onFailedToReadIBeaconMajorAndMinor();

    void onFailedToSetIBeaconMajorAndMinor();

    void onReadEddystoneUID(byte[] namespaceId, byte[] instanceId);

    void onSetEddystoneUID(byte[] namespaceId, byte[] instanceId);

    void onFailedToReadEddystoneUID();

    void onFailedToSetEddystoneUID();

    void onReadEddystoneURL(String url);

    void onSetEddystoneURL(String url);

    void onFailedToReadEddystoneURL();

    void onFailedToSetEddystoneURL();

    void onReadDeviceStatus(float battery, float temperature, short revision);

    void onFailedToReadDeviceStatus();

    void onReadFrameTypeIntervalTxPower(byte advertisementType, byte txEnergySaving, byte txStandard,
                                        float advEnergySaving, float advStandard);

    void onSetFrameTypeIntervalTxPower(byte advertisementType, byte txEnergySaving, byte txStandard,
                                       float advEnergySaving, float advStandard);

    void onFailedToReadFrameTypeIntervalTxPower();

    void onFailedToSetFrameTypeIntervalTxPower();

    void onReadFrameTypeConnectionRates(byte advertisementType, byte connectable, byte nonConnectable);

    void onSetFrameTypeConnectionRates(byte advertisementType, byte connectable, byte nonConnectable);

    void onFailedToReadFrameTypeConnectionRates();

    void onFailedToSetFrameTypeConnectionRates();

    void onReadAdvertisementSettings(float disconnectInterval, float disconnectTimeOut,
                                     float energySavingTimeOut);

    void onSetAdvertisementSettings(float disconnectInterval, float disconnectTimeOut,
                                    float energySavingTimeOut);

    void onFailedToReadAdvertisementSettings();

    void onFailedToSetAdvertisementSettings();

    void onSetPassword(boolean success);

    void onUpdateFirmware(double progress);

    void onFailedToUpdateFirmware(int errorCode);

    void onSetAccelerometerConfiguration();

    void onFailedToSetAccelerometerConfiguration();
}
