/*
 * Drives a Bluetooth LE hardware token that takes smart-card style APDU commands. It covers
 * scanning for devices, connecting through NzBleUtil, managing containers and PINs, generating and
 * importing keys and certificates, and running signature, RSA and symmetric operations on the
 * device. A single SHCAProvider instance owns one shared apduBuffer that almost every command
 * method overwrites, plus a session random that the device returns at construction. PIN blocks are
 * built from that random and a SHA-1 digest, then passed through DesTools' 3DES-ECB routine.
 * Payloads longer than 255 bytes are sent in chained blocks, with P2 carrying the block index and
 * bit 0x80 marking the last block. Replies with SW1 0x61 are collected through repeated GET
 * RESPONSE (00 C0) commands until 90 00 arrives.
 */
package com.ellato.sdkShanghaiCA;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.Toast;

import com.ellato.util.Base64;
import com.ellato.util.DesTools;
import com.ellato.util.Logz;
import com.ellato.util.StringUtil;
import com.ellato.util.TLVTools;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;

/**
 * Command methods are not synchronized and all write into the same apduBuffer. A caller must
 * therefore let one command return before starting the next. Results come back as SHCAException
 * result codes, as decimal strings of those codes, as byte arrays, or as null, depending on the
 * method.
 */
public class SHCAProvider {

    /**
     * Posts timeOutRunnable after the scan timeout. It is created in the constructor, so it runs
     * on the Looper of the thread that first calls getInstance.
     */
    private Handler scanHandler;
    /**
     * True only from scanDevice starting a scan until stopLeScan. It stops stopLeScan from calling
     * the adapter when no scan is running.
     */
    private boolean mScanning;
    /**
     * Callback passed to the most recent scanDevice call. stopLeScan(true) reports the scan result
     * to it, and LeScanCallback reports each new device to it.
     */
    private BleScanCallback scanCallback;
    /**
     * Owns the connection and carries every APDU through transmitApdu. Connect, close and state
     * queries are delegated to it.
     */
    private NzBleUtil bleUtil;
    /**
     * Stays null when the phone lacks the BLE feature, because initial_bluetooth_ble returns
     * before assigning it. scanDevice relies on bleState to avoid touching it in that case.
     */
    private BluetoothAdapter mBluetoothAdapter;
    Application app;
    private Context mContext;

    private BluetoothManager bluetoothManager;


    /**
     * The order matters. The device list and the scan callback are created before the Bluetooth
     * check, and bleUtil must exist before genRandom, because genRandom sends an APDU through it.
     */
    private SHCAProvider(Application app) {
        this.app = app;
        mContext = app.getBaseContext();
        scanHandler = new Handler();
        devices = new ArrayList<BluetoothDevice>();
        mLeScanCallback = new LeScanCallback();
        initial_bluetooth_ble();
        bleUtil = NzBleUtil.getInstance(app);
        // Replaces the field's initial eight zero bytes with eight bytes from the device. If
        // genRandom fails it returns null, and null is stored instead.
        random = genRandom(8);
    }

    /**
     * Hex text. generateSignKeyPair decodes it with StringUtil.hexStringToByteArray and parses it
     * as a PKCS#8 RSA private key, which signs the certification request.
     */
    public static final String PKCS8_RSA_PRIVATE_KEY = "";
    public static final String SM2_PRIVATE_KEY = "";
    public static final String SM2_PUBLIC_KEY = "";

    /**
     * computeRSASign copies 15 bytes from this array as the DigestInfo prefix.
     * computeRSASha256Sign copies 19 bytes from the SHA-256 array below.
     */
    public static final byte[] PKCS_1_DER_CODE = {};
    public static final byte[] PKCS_1_DER_SHA256_CODE = {};


    /**
     * Output area for the two PKCS#1 padding helpers. They return this same array, so each padding
     * call overwrites the previous result. Only the first keyLength bytes (256 here) are used.
     */
    private byte[] tempbuf = new byte[300];
    /**
     * Session value used in every PIN block. verifyPin and modifyPin pad it and encrypt it.
     * createContainer, modifyPin and unLockDevice also use SHA-1 of it as the 16-byte input for
     * the new PIN block.
     */
    public byte[] random = new byte[8];
    private String base64String = "";
    /**
     * The largest frame written here is a 5-byte header plus 255 data bytes, which is 260 bytes
     * and fits in 261.
     */
    byte[] apduBuffer = new byte[261];
    /**
     * Counted in UTF-8 bytes. Only appendContainerNameTlv enforces it; selectcontainer and
     * createContainer do not check it.
     */
    public int MAX_CONTIANER_NAME_LENGTH = 15;
    /**
     * Inclusive bounds on PIN length in characters, 2 to 10. verifyPin checks them, and modifyPin
     * checks them for both PINs. A 10-character PIN keeps the length byte of the new-PIN LV block
     * small.
     */
    private static final byte MAX_PIN_LENGTH = 10;
    private static final byte MIN_PIN_LENGTH = 2;
    private static final String CHARSET_UTF_8 = "UTF-8";
    private static final String Algorithm = "DESede/ECB/NoPadding"; //加密方式

    private static DESedeKeySpec dks;// Java DESded加密键数据
    private static SecretKeyFactory keyFactory;
    private SecretKey desKey;
    private Cipher cipher;

    /*手机不支持BLE*/
    private static final byte BLE_STATE_NOT_SUPPORT = 0;
    /*手机支持BLE但蓝牙未开启*/
    private static final byte BLE_STATE_SUPPORT_NOT_OPEN = 1;
    /*手机支持BLE且蓝牙已开启*/
    private static final byte BLE_STATE_SUPPORT_AND_AVALIBLE = 2;
    /** 蓝牙状态 */

    private byte bleState;

    /**
     * Returns APP_VERSION, which is 0x100, that is 256.
     */
    public int getVersion() {
        return APP_VERSION;
    }

    private static final int APP_VERSION = 0x100;
    /**
     * Singleton target. Most command methods send through bleProvider rather than this; once
     * getInstance has returned, both are the same object.
     */
    private static SHCAProvider bleProvider;

    /**
     * Lazy and not synchronized. Only the Application from the first call is kept, and later
     * arguments are ignored. The first call also sends GET CHALLENGE through the constructor.
     */
    public static SHCAProvider getInstance(Application app) {
        if (bleProvider == null) {
            bleProvider = new SHCAProvider(app);
        }
        return bleProvider;
    }

    /**
     * Forwards the listener to NzBleUtil, which reports connection state changes.
     */
    public void setListener(BleStateListener listener) {
        bleUtil.setListener(listener);
    }

    /*
     * 运行时检查手机是否支持蓝牙4.0以及开启蓝牙
     */
    @SuppressWarnings("static-access")
    private void initial_bluetooth_ble() {
        // get  feature support message
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // bleState is computed once, at construction. Because of that, scanDevice checks
            // isEnabled again on every call instead of trusting a stale value.
            bleState = BLE_STATE_NOT_SUPPORT;
            return;
        }
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        bluetoothManager =
                (BluetoothManager) mContext.getSystemService(mContext.BLUETOOTH_SERVICE);
        // Going through BluetoothManager is the API 18+ way to reach the adapter. The adapter can
        // still be null, which the next check handles.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            bleState = BLE_STATE_NOT_SUPPORT;
            return;
        }

        //放在initial时是为了检测蓝牙状态
        if (!mBluetoothAdapter.isEnabled()) {
            bleState = BLE_STATE_SUPPORT_NOT_OPEN;
            return;
        }

        // Reached only when BLE is present, an adapter exists and Bluetooth is switched on.
        bleState = BLE_STATE_SUPPORT_AND_AVALIBLE;
    }

    ////////scan device////////////////////////
    private List<BluetoothDevice> devices;


    /**
     * The same instance is passed to startLeScan and stopLeScan. The adapter matches the two by
     * identity, so replacing this object would leave scans running.
     */
    private LeScanCallback mLeScanCallback;

    /**
     * Fired by scanHandler when the timeout expires. It stops the scan in expired mode, so the
     * result is reported to scanCallback.
     */
    Runnable timeOutRunnable = new Runnable() {

        @Override
        public void run() {
            System.out.println("6666666666666");
            stopLeScan(true);
        }
    };

    /**
     * Only an expired stop reports anything. A manual stop (isExpired false) removes the pending
     * timeout and reports nothing. The timeout path skips removeCallbacks because it is that
     * runnable running.
     */
    protected void stopLeScan(boolean isExpired) {
        Logz.e("stopLeScan", "stopLeScan");
        if (mScanning) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            if (!isExpired)
                scanHandler.removeCallbacks(timeOutRunnable);
        }
        // Cleared even when no scan was running, so a repeated stop is harmless and makes no
        // second adapter call.
        mScanning = false;
        if (isExpired) {
            // Example: two distinct devices seen give onScannedFinish with both. None seen gives
            // onScannedFailed with an empty message.
            if (devices.size() > 0) {
                scanCallback.onScannedFinish(devices);
            } else {
                scanCallback.onScannedFailed("");
            }
        }
    }

    /**
     * 根据设置的过期时间扫描设备，单位毫秒
     *
     * @param timeout
     */
    public void scanDevice(int timeout, BleScanCallback scanCallback) {
        // Stored before the checks so that failure messages also reach the new callback.
        this.scanCallback = scanCallback;
        // BLE_STATE_NOT_SUPPORT is tested first because mBluetoothAdapter may be null then. After
        // that, isEnabled is read live, since Bluetooth may have been switched on or off after
        // construction.
        if (bleState == BLE_STATE_NOT_SUPPORT)
            this.scanCallback.onScannedFailed("手机不支持蓝牙4.0！");
        else if (!mBluetoothAdapter.isEnabled())
            this.scanCallback.onScannedFailed("请先开启蓝牙！");
        else {
            // The timeout is in milliseconds and is posted before the scan starts, so even a scan
            // that finds nothing ends with a report.
            scanHandler.postDelayed(timeOutRunnable, timeout);
            mScanning = true;
            // Emptied on each new scan, so devices from an earlier scan are neither reported again
            // nor counted in the final list.
            devices.clear();
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * Public stop for callers. It cancels the timeout and makes no onScannedFinish or
     * onScannedFailed call.
     */
    public void stopLeScan() {
        stopLeScan(false);
    }

    /**
     * Removes duplicates by MAC address. The adapter can report the same device many times during
     * one scan; only its first sighting is added and passed to onScannedWithDevice.
     */
    private class LeScanCallback implements BluetoothAdapter.LeScanCallback {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Logs the device name, or the address without colons when the name is empty.
            Logz.e("", StringUtil.isEmptyString(device.getName()) ? device.getAddress().replace(":", "") : device.getName());
            // Linear search of the devices found so far; the cost grows with the number of devices
            // in the current scan.
            boolean hasScanned = false;
            for (BluetoothDevice d : devices) {
                if (d.getAddress().equals(device.getAddress())) {
                    hasScanned = true;
                    break;
                }
            }
            // Example: device AA:BB reported three times gives one list entry and one
            // onScannedWithDevice call.
            if (!hasScanned) {
                devices.add(device);
                scanCallback.onScannedWithDevice(device);
            }
        }

    }
    //连接蓝牙设备
    public void connectDevice(String deviceName, String devicePassword, int timeout, BleStateListener listener) {
        // Stops any running scan in manual mode, which reports nothing, before NzBleUtil starts
        // connecting with the given name, password and timeout.
        stopLeScan(false);
        bleUtil.connect(deviceName, devicePassword, timeout, listener);
    }

    /**
     * 判断设备是否连接成功
     *
     * @return true是连接成功，返回false则未连接
     */
    public boolean isConnected() {
        // True only when NzBleUtil reports state value 16.
        return bleUtil.getNzBleState() == 16;
    }

    /**
     * 透传APDU命令，返回字节数组，需要自行判断SW
     *
     * @param cmd
     * @param offset 命令起始地址
     * @param length 命令长度
     * @return
     */
    public byte[] transmitAPDU(byte[] cmd, short offset, short length) throws Exception {
        // Plain pass-through. The returned array ends with SW1 SW2, which the caller must check.
        return bleUtil.transmitApdu(cmd, offset, length);
    }

    /**
     * Whole-array overload. It sends command from offset 0 for its full length.
     */
    public byte[] transmitAPDU(byte[] command) throws Exception {
        byte[] res = bleUtil.transmitApdu(command, (short) 0, (short) command.length);
        if (StringUtil.byteArrayToHexString(command).equals(""))
            random = genRandom(8);

        return res;

    }

    /**
     * 断开蓝牙连接
     */
    public void disconnect() {
        bleUtil.close();
    }

    /**
     * 关闭蓝牙ble模块
     */
    public void closeBle() {
        bleUtil.closeBle();

    }

    /**
     * Sends SDKConstant.CMD_SELECT_AID through the singleton. If transmission throws, res stays an
     * empty array and the status check below decides the result.
     */
    public String getCAService() {
        byte[] res = new byte[0];
        try {
            res = bleProvider.transmitAPDU(SDKConstant.CMD_SELECT_AID);


        } catch (Exception SCPTrustException) {
            SCPTrustException.printStackTrace();
        }
        // Hex form of the whole reply, including the two status bytes.
        String res1 = StringUtil.byteArrayToHexString(res);
        // On 90 00 the last four hex characters (the status word) are removed. Example: reply
        // 6F02AABB9000 gives "6F02AABB". Any other status returns the decimal text of
        // GET_SERVICE_FAILED.
        if (StringUtil.checkSWofResp(res, (byte) 0x90, (byte) 0x00))
            return (res1.substring(0, res1.length() - 4));
        else
            return "" + SHCAException.GET_SERVICE_FAILED.getResCode();

    }

    /**
     * Writes a container-name TLV: tag 0x01, a one-byte length, then the UTF-8 bytes. It returns
     * the offset just past the value. Example: "abc" at offset 5 writes 01 03 61 62 63 and returns
     * 10.
     */
    private short appendContainerNameTlv(byte[] arr, short off, String containerName) throws Exception {
        byte[] cnBuff = containerName.getBytes(CHARSET_UTF_8);
        // The limit is checked before anything is written, so an over-long name leaves arr
        // unchanged. Callers catch the exception and return INVALID_PARAMETER.
        if (cnBuff.length > MAX_CONTIANER_NAME_LENGTH)
            throw new Exception("container name length is larger than 15");
        // Writes only after the limit check, so the one-byte length never goes above 15 here.
        arr[off++] = 0x01;
        arr[off++] = (byte) cnBuff.length;
        StringUtil.byteArrayCopy(cnBuff, (short) 0, arr, off, (short) cnBuff.length);
        off += cnBuff.length;
        return off;
    }

    /**
     * 添加文本值TLV
     *
     * @param apduBuffer
     * @param off
     * @param newTag
     * @param value
     * @return
     */
    private short appendTextValue(byte[] apduBuffer, short off, byte newTag, String value) {
        // Tag is followed by a BER-style length. The value uses the platform default charset, not
        // the UTF-8 used for container names.
        apduBuffer[off++] = (byte) newTag;
        byte[] bytes = value.getBytes();
        // Length form: under 128 uses one byte; 128 to 255 uses 81 LL; larger uses 82 HH LL.
        // Examples: 100 gives 64; 200 gives 81 C8; 300 gives 82 01 2C.
        if (bytes.length < 128) {
            apduBuffer[off++] = (byte) (bytes.length);
        } else if (bytes.length < 256 && bytes.length >= 128) {
            apduBuffer[off++] = (byte) (0x81);
            apduBuffer[off++] = (byte) ((bytes.length) & 0xFF);
        } else {
            apduBuffer[off++] = (byte) (0x82);
            apduBuffer[off++] = (byte) (((bytes.length) >> 8) & 0xFF);
            apduBuffer[off++] = (byte) ((bytes.length) & 0xFF);
        }
        StringUtil.byteArrayCopy(bytes, (short) 0, apduBuffer, off, (short) bytes.length);
        off += bytes.length;
        return off;
    }

    /**
     * Takes hex text, hashes the decoded bytes (not the characters) and returns 40 lowercase hex
     * characters. Callers convert raw bytes to hex before calling, so the digest covers the
     * original bytes.
     */
    private String sha1(String hex) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update(StringUtil.hexStringToByteArray(hex));
        StringBuffer buf = new StringBuffer();
        byte[] bits = md.digest();
        for (int i = 0; i < bits.length; i++) {
            int a = bits[i];
            // Java bytes are signed. Adding 256 maps -128..-1 onto 128..255, so toHexString never
            // yields "ffffff..". Example: byte -1 becomes 255, written as "ff".
            if (a < 0)
                a += 256;
            // Pads single-digit values so that every byte takes exactly two characters. Example:
            // 0x0A becomes "0a", not "a".
            if (a < 16)
                buf.append("0");
            buf.append(Integer.toHexString(a));
        }
        return buf.toString();
    }

    /**
     * Selects a container by name. Status word and exceptions are ignored, so later commands run
     * even if selection failed. Name bytes use the default charset and are not length-checked.
     */
    private void selectcontainer(String containerName) {

        byte[] buf = new byte[300];
        byte[] name = containerName.getBytes();
        // Lc covers the tag byte, the length byte and the name. Example: "c1" gives Lc = 4.
        byte lc = (byte) (name.length + 2);
        // Bytes 0 to 3 carry the command header (CLA, INS, P1, P2), which must be in place before
        // Lc at index 4 and the TLV from index 5.
        StringUtil.byteArrayCopy(StringUtil.hexStringToByteArray(""), (short) 0, buf, (short) 0, (short) 4);
        buf[4] = lc;
        buf[5] = 0x01;
        buf[6] = (byte) name.length;
        StringUtil.byteArrayCopy(name, (short) 0, buf, (short) 7, (short) name.length);

        // The 4 header bytes plus the Lc byte add 5 to Lc. For "c1" that makes 9 bytes sent.
        short lenth = (short) (lc + 5);
        // buf has 300 bytes. A name of up to 253 bytes keeps both Lc and the frame inside it.
        try {
            bleProvider.transmitAPDU(buf, (short) 0, lenth);
        } catch (Exception SCPTrustException) {
            SCPTrustException.printStackTrace();
        }

    }

    /**
     * 验证容器密码
     *
     * @param containerName
     * @param pin
     * @return
     */
    public int verifyPin(String containerName, String pin) {
        // Selection happens before the PIN length check, so a too-short PIN still costs one SELECT
        // exchange. With a null name, the currently selected container is used.
        if (containerName != null)
            selectcontainer(containerName);
        // Length is counted in characters. Example: "1" returns KEY_PIN_INVALID; "12" passes.
        if (pin.length() < MIN_PIN_LENGTH || pin.length() > MAX_PIN_LENGTH)
            return SHCAException.KEY_PIN_INVALID.getResCode();
        byte[] apduBuffer = this.apduBuffer;
        // 00 20 00 00 is the VERIFY header, written into the shared buffer. The data field starts
        // at offset 5.
        apduBuffer[0] = 0x00; //CLA
        apduBuffer[1] = 0x20; // INS
        apduBuffer[2] = 0x00; // P1
        apduBuffer[3] = 0x00; // P2
        // Offset 4 is reserved for Lc, which is filled in once the data length is known.
        short off = 5;
        String pinsha1 = null;
        // Takes the first 16 of the 20 SHA-1 bytes. The copy length comes from this array, so the
        // rest of the digest is dropped.
        byte[] tempbuffer = new byte[16];

        // Both branches build the same tag 0x03 TLV. They differ in error handling: this branch
        // maps any exception to INVALID_PARAMETER, while the else branch catches only
        // NoSuchAlgorithmException around the hash.
        if (containerName != null) {
            try {
                byte[] pinbuf = pin.getBytes();
                // Converting to hex and back makes the digest cover the PIN's default-charset
                // bytes.
                pinsha1 = sha1(StringUtil.byteArrayToHexString(pinbuf));
                StringUtil.byteArrayCopy(StringUtil.hexStringToByteArray(pinsha1), (short) 0, tempbuffer, (short) 0, (short) tempbuffer.length);

                // NoPadding ECB needs input in whole 8-byte blocks, which is why the session
                // random is padded by DesTools.bytesPadding8000s first.
                byte[] paddingres = DesTools.bytesPadding8000s(random);

                byte[] encryptdate = DesTools.encryptBy3DesECBNoPadding(tempbuffer, paddingres);

                apduBuffer[off++] = (byte) 0x03;
                // One-byte length. The ciphertext is short enough, since it comes from an 8-byte
                // random plus padding.
                apduBuffer[off++] = (byte) encryptdate.length;
                StringUtil.byteArrayCopy(encryptdate, (short) 0, apduBuffer, off, (short) encryptdate.length);
                off += encryptdate.length;
            } catch (Exception e) {
                e.printStackTrace();
                return SHCAException.INVALID_PARAMETER.getResCode();
            }

        } else {

            // Same hashing and encryption as above, used when no container name is given.
            try {
                byte[] pinbuf = pin.getBytes();
                pinsha1 = sha1(StringUtil.byteArrayToHexString(pinbuf));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            StringUtil.byteArrayCopy(StringUtil.hexStringToByteArray(pinsha1), (short) 0, tempbuffer, (short) 0, (short) tempbuffer.length);
            byte[] paddingres = DesTools.bytesPadding8000s(random);
            byte[] encryptdate = DesTools.encryptBy3DesECBNoPadding(tempbuffer, paddingres);
            apduBuffer[off++] = (byte) 0x03;
            apduBuffer[off++] = (byte) encryptdate.length;
            StringUtil.byteArrayCopy(encryptdate, (short) 0, apduBuffer, off, (short) encryptdate.length);
            off += encryptdate.length;
        }
        // Lc counts everything written after the header. Example: a 16-byte ciphertext gives 2 +
        // 16 = 18 data bytes, Lc 0x12 and a 23-byte frame.
        apduBuffer[4] = (byte) (off - 5); //be setted lc

        try {
            byte[] res = bleProvider.transmitAPDU(apduBuffer, (short) 0, off);
            // Status mapping: 90 00 is success; 62 83 means the container is temporarily locked;
            // 93 03 means the application is permanently locked; any 63 xx means the PIN did not
            // match.
            if (StringUtil.checkSWofResp(res, (byte) 0x90, (byte) 0x00))
                return SHCAException.SUCCESS.getResCode();
            // A Toast needs a thread with a Looper, so this method is normally called from the UI
            // thread.
            if (StringUtil.checkSWofResp(res, (byte) 0x62, (byte) 0x83)) {
                Toast.makeText(mContext, "容器已被临时锁定！", Toast.LENGTH_LONG).show();
                return SHCAException.CONTAINER_BLOCKED_TEMPORARY.getResCode();
            }
            // For a 63 xx reply, the toast shows the low nibble of SW2. Example: 63 C2 shows "2".
            if (StringUtil.checkSWofResp(res, (byte) 0x93, (byte) 0x03)) {
                Toast.makeText(mContext, "应用已被永久锁定！", Toast.LENGTH_LONG).show();
                return SHCAException.SERVICE_BLOCKED.getResCode();
            } else if (StringUtil.checkSW1ofResp(res, (byte) 0x63)) {
                Toast.makeText(mContext, "" + String.valueOf((res[res.length - 1] & 0xF)), Toast.LENGTH_LONG).show();
                return SHCAException.KEY_PIN_NO_MATCH.getResCode();
            }

        } catch (Exception SCPTrustException) {
            SCPTrustException.printStackTrace();
            return SHCAException.TRANSMIT_TIMEOUT.getResCode();
        }
        // Any other status word also ends here, as a mismatch. Transport exceptions return
        // TRANSMIT_TIMEOUT instead.
        return SHCAException.KEY_PIN_NO_MATCH.getResCode();
    }

    /**
     * 修改容器密码
     *
     * @param containerName
     * @param oldPin
     * @param newPin
     * @return
     */
    public int modifyPin(String containerName, String oldPin, String newPin) {
        // Both PINs are validated before any APDU is sent, so a bad new PIN leaves the device
        // untouched.
        if (oldPin.length() < MIN_PIN_LENGTH || oldPin.length() > MAX_PIN_LENGTH)
            return SHCAException.KEY_PIN_INVALID.getResCode();
        if (newPin.length() < MIN_PIN_LENGTH || newPin.length() > MAX_PIN_LENGTH)
            return SHCAException.KEY_PIN_INVALID.getResCode();
        byte[] apduBuffer = this.apduBuffer;
        apduBuffer[0] = 0x00; //CLA
        // INS 0x5E. The data field holds two TLVs: the old-PIN proof, then the encrypted new PIN.
        apduBuffer[1] = 0x5E; // INS
        apduBuffer[2] = 0x00; // P1
        apduBuffer[3] = 0x00; // P2
        short off = 5;
        String pinsha1 = null;
        byte[] tempbuffer = new byte[16];
        // With a container name, the container is selected and one more five-byte command is sent
        // first. The reply and any failure of that extra command are ignored.
        if (containerName != null) {
            try {
                selectcontainer(containerName);
                try {
                    bleProvider.transmitAPDU(StringUtil.hexStringToByteArray(""), (short) 0, (short) 5);

                } catch (Exception SCPTrustException) {
                    SCPTrustException.printStackTrace();
                }

                // The old-PIN block is built like verifyPin's: SHA-1(old PIN) prefix with the
                // padded random.
                byte[] pinbuf = oldPin.getBytes();
                pinsha1 = sha1(StringUtil.byteArrayToHexString(pinbuf));
                StringUtil.byteArrayCopy(StringUtil.hexStringToByteArray(pinsha1), (short) 0, tempbuffer, (short) 0, (short) tempbuffer.length);

                byte[] paddingres = DesTools.bytesPadding8000s(random);

                byte[] encryptdate = DesTools.encryptBy3DesECBNoPadding(tempbuffer, paddingres);

                // With a container, both blocks use tag 0x03. Without one, the else branch uses
                // tag 0x02.
                apduBuffer[off++] = (byte) 0x03;
                apduBuffer[off++] = (byte) encryptdate.length;
                StringUtil.byteArrayCopy(encryptdate, (short) 0, apduBuffer, off, (short) encryptdate.length);
                off += encryptdate.length;

                //random become container pin sha1
                pinsha1 = sha1(StringUtil.byteArrayToHexString(random));
                // The 16-byte input for the new-PIN block is the first half of SHA-1 of the
                // session random, not of a PIN.
                StringUtil.byteArrayCopy(StringUtil.hexStringToByteArray(pinsha1), (short) 0, tempbuffer, (short) 0, (short) tempbuffer.length);

                byte[] newpinbuff = newPin.getBytes();


                // LV form: one length byte, then the PIN bytes. Example: "1234" gives 04 31 32 33
                // 34. These five bytes are then padded to whole cipher blocks.
                byte[] newpinLV = new byte[(short) (newpinbuff.length + 1)];
                newpinLV[0] = (byte) newpinbuff.length;
                StringUtil.byteArrayCopy(newpinbuff, (short) 0, newpinLV, (short) 1, newpinLV[0]);
                byte[] paddingres1 = DesTools.bytesPadding8000s(newpinLV);

                byte[] encryptdate1 = DesTools.encryptBy3DesECBNoPadding(tempbuffer, paddingres1);

                // Second TLV appended straight after the first. Both lengths are single bytes, and
                // the combined Lc must stay under 256.
                apduBuffer[off++] = (byte) 0x03;
                apduBuffer[off++] = (byte) encryptdate1.length;
                StringUtil.byteArrayCopy(encryptdate1, (short) 0, apduBuffer, off, (short) encryptdate1.length);
                off += encryptdate1.length;
            } catch (Exception e) {
                e.printStackTrace();
                return SHCAException.INVALID_PARAMETER.getResCode();
            }

        } else {

            // Same two-block layout as the container branch, but without SELECT and with tag 0x02.
            try {
                byte[] pinbuf = oldPin.getBytes();
                pinsha1 = sha1(StringUtil.byteArrayToHexString(pinbuf));
                StringUtil.byteArrayCopy(StringUtil.hexStringToByteArray(pinsha1), (short) 0, tempbuffer, (short) 0, (short) tempbuffer.length);

                byte[] paddingres = DesTools.bytesPadding8000s(random);
                byte[] encryptdate = DesTools.encryptBy3DesECBNoPadding(tempbuffer, paddingres);

                // Tag 0x02 here, against 0x03 in the container branch. The device tells the two
                // requests apart by this tag.
                apduBuffer[off++] = (byte) 0x02;
                apduBuffer[off++] = (byte) encryptdate.length;
                StringUtil.byteArrayCopy(encryptdate, (short) 0, apduBuffer, off, (short) encryptdate.length);
                off += encryptdate.length;

                //random become container pin sha1
                pinsha1 = sha1(StringUtil.byteArrayToHexString(random));
                // Again the first 16 bytes of SHA-1(random) encrypt the new-PIN LV block.
                StringUtil.byteArrayCopy(StringUtil.hexStringToByteArray(pinsha1), (short) 0, tempbuffer, (short) 0, (short) tempbuffer.length);

                byte[] newpinbuff = newPin.getBytes();

                byte[] newpinLV = new byte[(short) (newpinbuff.length + 1)];
                newpinLV[0] = (byte) newpinbuff.length;
                StringUtil.byteArrayCopy(newpinbuff, (short) 0, newpinLV, (short) 1, newpinLV[0]);
                byte[] paddingres1 = DesTools.bytesPadding8000s(newpinLV);

                byte[] encryptdate1 = DesTools.encryptBy3DesECBNoPadding(tempbuffer, paddingres1);
                // The new-PIN block also uses tag 0x02 in this branch.
                apduBuffer[off++] = (byte) 0x02;
                apduBuffer[off++] = (byte) encryptdate1.length;
                StringUtil.byteArrayCopy(encryptdate1, (short) 0, apduBuffer, off, (short) encryptdate1.length);
                off += encryptdate1.length;
            } catch (Exception e) {
                e.printStackTrace();
                return SHCAException.INVALID_PARAMETER.getResCode();
            }

        }

        // Example: two 16-byte ciphertexts give 2 × (2 + 16) = 36 data bytes, Lc 0x24 and a
        // 41-byte frame.
        apduBuffer[4] = (byte) (off - 5); //be setted lc
        try {
            byte[] res = bleProvider.transmitAPDU(apduBuffer, (short) 0, off);
            // Same status mapping as verifyPin; 63 xx also shows the low nibble of SW2.
            if (StringUtil.checkSWofResp(res, (byte) 0x90, (byte) 0x00))
                return SHCAException.SUCCESS.getResCode();
            if (StringUtil.checkSWofResp(res, (byte) 0x62, (byte) 0x83)) {
                Toast.makeText(mContext, "容器已被临时锁定！", Toast.LENGTH_LONG).show();
                return SHCAException.CONTAINER_BLOCKED_TEMPORARY.getResCode();
            }
            if (StringUtil.checkSWofResp(res, (byte) 0x93, (byte) 0x03)) {
                Toast.makeText(mContext, "应用已被永久锁定！", Toast.LENGTH_LONG).show();
                return SHCAException.SERVICE_BLOCKED.getResCode();
            } else if (StringUtil.checkSW1ofResp(res, (byte) 0x63)) {
                Toast.makeText(mContext, "" + String.valueOf((res[res.length - 1] & 0xF)), Toast.LENGTH_LONG).show();
                return SHCAException.KEY_PIN_NO_MATCH.getResCode();
            }
        } catch (Exception SCPTrustException) {
            SCPTrustException.printStackTrace();
            return SHCAException.TRANSMIT_TIMEOUT.getResCode();
        }
        // Unrecognised status words are reported as a PIN mismatch.
        return SHCAException.KEY_PIN_NO_MATCH.getResCode();
    }

    /**
     * 使用管理员PIN解锁设备
     *
     * @param containerName 容器名
     * @param adminPin      管理员PIN
     * @param userPin       新的容器密码
     * @return
     */
    public int unLockDevice(String containerName, String adminPin, String userPin) {
        // Selects the container, whose result is ignored. Neither PIN is length-checked, unlike
        // verifyPin and modifyPin.
        selectcontainer(containerName);
        byte[] apduBuffer = this.apduBuffer;
        apduBuffer[0] = 0x00; //CLA
        // INS 0x24 with three TLVs: container name, admin-PIN proof (tag 0x02) and encrypted new
        // user PIN (tag 0x03).
        apduBuffer[1] = 0x24; // INS
        apduBuffer[2] = 0x00; // P1
        apduBuffer[3] = 0x00; // P2
        // Placeholder Lc, overwritten at the end once the total data length is known.
        apduBuffer[4] = 0x00;
        short off = 5;
        String pinsha1 = null;
        byte[] tempbuffer = new byte[16];

        try {
            // Rejects names over 15 UTF-8 bytes with INVALID_PARAMETER. By then the SELECT has
            // already been sent.
            off = appendContainerNameTlv(apduBuffer, off, containerName);

        } catch (Exception e1) {
            e1.printStackTrace();
            return SHCAException.INVALID_PARAMETER.getResCode();
        }

        try {
            // Admin-PIN proof: SHA-1 of the admin PIN's bytes, truncated to 16 bytes, with the
            // padded session random.
            byte[] pinbuf = adminPin.getBytes();
            pinsha1 = sha1(StringUtil.byteArrayToHexString(pinbuf));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        StringUtil.byteArrayCopy(StringUtil.hexStringToByteArray(pinsha1), (short) 0, tempbuffer, (short) 0, (short) tempbuffer.length);
        byte[] paddingres = DesTools.bytesPadding8000s(random);
        byte[] encryptdate = DesTools.encryptBy3DesECBNoPadding(tempbuffer, paddingres);
        // Tag 0x02 marks the admin proof. Its length byte is the ciphertext length.
        apduBuffer[off++] = (byte) 0x02;
        apduBuffer[off++] = (byte) encryptdate.length;

        StringUtil.byteArrayCopy(encryptdate, (short) 0, apduBuffer, off, (short) encryptdate.length);
        off += encryptdate.length;

        try {
            // tempbuffer is reused; it now holds the first 16 bytes of SHA-1(random) for
            // encrypting the new user PIN.
            pinsha1 = sha1(StringUtil.byteArrayToHexString(random));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        StringUtil.byteArrayCopy(StringUtil.hexStringToByteArray(pinsha1), (short) 0, tempbuffer, (short) 0, (short) tempbuffer.length);
        // Builds the new user PIN as length byte plus bytes, as in modifyPin.
        byte[] newpinbuf = userPin.getBytes();
        byte[] newpinLV = new byte[(short) (newpinbuf.length + 1)];
        newpinLV[0] = (byte) newpinbuf.length;
        StringUtil.byteArrayCopy(newpinbuf, (short) 0, newpinLV, (short) 1, newpinLV[0]);
        byte[] paddingres1 = DesTools.bytesPadding8000s(newpinLV);
        byte[] encryptdate1 = DesTools.encryptBy3DesECBNoPadding(tempbuffer, paddingres1);
        apduBuffer[off++] = (byte) 0x03;
        apduBuffer[off++] = (byte) encryptdate1.length;
        StringUtil.byteArrayCopy(encryptdate1, (short) 0, apduBuffer, off, (short) encryptdate1.length);
        off += encryptdate1.length;
        // Example: a 3-byte name and two 16-byte ciphertexts give 5 + 18 + 18 = 41 data bytes, Lc
        // 0x29.
        apduBuffer[4] = (byte) (off - 5); //be setted lc
        try {
            byte[] res = bleProvider.transmitAPDU(apduBuffer, (short) 0, off);
            // Only 90 00 counts as success. There is no toast mapping here, and any other status
            // returns KEY_PIN_NO_MATCH.
            if (StringUtil.checkSWofResp(res, (byte) 0x90, (byte) 0x00))
                return SHCAException.SUCCESS.getResCode();
        } catch (Exception SCPTrustException) {
            SCPTrustException.printStackTrace();
            return SHCAException.TRANSMIT_TIMEOUT.getResCode();
        }
        // A transport exception returns TRANSMIT_TIMEOUT above; every other failure ends here.
        return SHCAException.KEY_PIN_NO_MATCH.getResCode();
    }

    /**
     * 获取设备信息
     *
     * @param infoType 1:厂商名称；2:产品编号；3:硬件版本；4:固件版本；5:更新标志
     * @return
     */
    public String getDeviceInfo(int infoType) {
        // GET DATA style command 00 CA. P2 selects the item, Le is 00, and no data is sent.
        byte[] apduBuffer = this.apduBuffer;
        apduBuffer[0] = 0x00; //CLA
        apduBuffer[1] = (byte) 0xCA; // INS
        apduBuffer[2] = 0x00; // P1
        // infoType maps to P2 as 1→07, 2→08, 3→09, 4→0A, 5→03. Any other value leaves index 3
        // holding whatever an earlier command wrote.
        if (infoType == 0x01) {
            apduBuffer[3] = 0x07;
        } else if (infoType == 0x02) {
            apduBuffer[3] = 0x08;
        } else if (infoType == 0x03) {
            apduBuffer[3] = 0x09;
        } else if (infoType == 0x04) {
            apduBuffer[3] = 0x0a;
        } else if (infoType == 5) {
            apduBuffer[3] = 0x03;
        }
        // Le 00 asks for all available data; the frame is 5 bytes.
        apduBuffer[4] = (byte) 0x00;
        byte[] res;
        try {
            res = bleProvider.transmitAPDU(apduBuffer, (short) 0, (short) 5);
            // Parsing depends on type. Type 4 returns the decimal value of byte 2. Type 5 returns
            // the hex of the single byte at index 3. Other types read byte 1 as a length and
            // return that many bytes from index 2 as hex.
            if (StringUtil.checkSWofResp(res, (byte) 0x90, (byte) 0x00)) {
                // byte2Short is applied to res[2] alone, so the version is the decimal text of one
                // byte.
                if (infoType == 4)
                    return String.valueOf(StringUtil.byte2Short(res[2]));
                if (infoType == 5) {
                    return StringUtil.byteArrayToHexString(res, (short) 3, (short) 1);
                }
                // Example: reply 07 03 41 42 43 90 00 gives "414243".
                return StringUtil.byteArrayToHexString(res, (short) 2, (short) (res[1]));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // null covers a non-9000 status and transport failure alike.
        return null;
    }

    //start generate cert
    private static RSAPublicKey getPublicKey(byte[] modulus, byte[] publicExponent)
            throws java.security.NoSuchAlgorithmException, java.security.spec.InvalidKeySpecException {
        // Signum 1 reads the modulus as unsigned, so a leading byte of 0x80 or above does not make
        // it negative.
        java.math.BigInteger bigIntModulus = new java.math.BigInteger(1, modulus);
        // The two's-complement constructor is safe for an exponent starting with 01. Example: 01
        // 00 01 gives 65537.
        java.math.BigInteger bigIntPrivateExponent = new java.math.BigInteger(publicExponent);
        java.security.spec.RSAPublicKeySpec keySpec = new java.security.spec.RSAPublicKeySpec(bigIntModulus,
                bigIntPrivateExponent);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(keySpec);

        return publicKey;
    }

    /**
     * Parses PKCS#8 DER bytes into an RSA PrivateKey. Both checked exceptions are rethrown
     * unchanged, so the catch blocks only pass them on.
     */
    private static PrivateKey getPrivateKey(byte[] keyBytes)
            throws java.security.NoSuchAlgorithmException, java.security.spec.InvalidKeySpecException {
        // 按照PKCS#8规格构造密钥规格
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory;
        PrivateKey privateKey;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
            privateKey = keyFactory.generatePrivate(keySpec);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw e;
        } catch (java.security.spec.InvalidKeySpecException e) {
            throw e;
        }
        return privateKey;
    }

    //end generate cert
    public static byte[] byteMerger(byte[] bt1, byte[] bt2) {

        // Result length is the sum of both lengths. Example: 2 and 3 bytes give 5, with bt2
        // starting at index 2.
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    /**
     * 生成签名密钥对
     *
     * @param containerName
     * @param algType
     * @param initPin
     * @param DN
     * @return
     */
    public String generateSignKeyPair(String containerName, int algType, String initPin, String DN) {
        // Creates the container and logs in first, but ignores both results. If the container
        // already exists, creation fails silently and key generation goes ahead after verifyPin.
        createContainer(containerName, initPin);
        verifyPin(containerName, initPin);
        byte[] apduBuffer = this.apduBuffer;
        //generate key pair
        apduBuffer[0] = (byte) 0x80; //CLA
        // 80 CE generates a key pair on the device. P1 carries algType unchanged.
        apduBuffer[1] = (byte) 0xCE; // INS
        apduBuffer[2] = (byte) algType; // P1
        apduBuffer[3] = 0x00; // P2
        // Lc is zero because no data is sent; the frame is just the 5-byte header.
        apduBuffer[4] = (byte) (5 - 5); //be setted lc
        try {
            byte[] res1 = bleProvider.transmitAPDU(apduBuffer, (short) 0, (short) 5);
            // getres follows 61 xx chaining and returns the joined data without the status word,
            // or null on failure.
            byte[] res = this.getres(res1);
            if (res != null) {
                // Only algType 1 produces a certification request. Any other type that succeeds on
                // the device falls through to FAILED.
                if (algType == 1) {
                    String algorithm = "";

                    // Reply layout read here: 4 bytes, then a 256-byte modulus; 2 more bytes, then
                    // a 3-byte exponent. The exponent therefore starts at 4 + 256 + 2 = 262.
                    byte[] bytes_n = new byte[0x100];
                    byte[] bytes_e = new byte[3];
                    StringUtil.byteArrayCopy(res, (short) 4, bytes_n, (short) 0, (short) 0x100);
                    StringUtil.byteArrayCopy(res, (short) (4 + 0x100 + 2), bytes_e, (short) 0, (short) 3);
                    // The request carries the device's public key but is signed with the private
                    // key decoded from PKCS8_RSA_PRIVATE_KEY.
                    byte[] privateKeyBytes = StringUtil.hexStringToByteArray(PKCS8_RSA_PRIVATE_KEY);
                    RSAPublicKey publicKey = getPublicKey(bytes_n, bytes_e);
                    PrivateKey privateKey = getPrivateKey(privateKeyBytes);
                    PKCS10CertificationRequest kpGen = new PKCS10CertificationRequest(algorithm,
                            new X500Principal(DN),
                            publicKey,
                            null, privateKey);
                    // Returns the DER request encoded as Base64 text.
                    return Base64.encode(kpGen.getEncoded());
                }
            } else {
                // When getres returns null, the raw first reply's status is mapped: 62 83, 93 03
                // and 62 82 (LACK_OF_SPACE). Any other status falls through to FAILED.
                if (StringUtil.checkSWofResp(res1, (byte) 0x62, (byte) 0x83)) {
                    Toast.makeText(mContext, "容器已被临时锁定！", Toast.LENGTH_LONG).show();
                    return "" + SHCAException.CONTAINER_BLOCKED_TEMPORARY.getResCode();
                } else if (StringUtil.checkSWofResp(res1, (byte) 0x93, (byte) 0x03)) {
                    Toast.makeText(mContext, "应用已被永久锁定！", Toast.LENGTH_LONG).show();
                    return "" + SHCAException.SERVICE_BLOCKED.getResCode();
                } else if (StringUtil.checkSWofResp(res1, (byte) 0x62, (byte) 0x82)) {
                    return "" + SHCAException.LACK_OF_SPACE.getResCode();
                }

            }

        } catch (Exception SCPTrustException) {
            SCPTrustException.printStackTrace();
            return "" + SHCAException.TRANSMIT_TIMEOUT.getResCode();
        }
        return "" + SHCAException.FAILED.getResCode();
    }

    /**
     * 生成SM2签名密钥对
     *
     * @param containerName
     * @param initPin
     * @return 以04开头的SM2公钥数据
     */
    public byte[] generateSM2SignKeyPair(String containerName, String initPin) {
        // Same create-then-verify preamble as generateSignKeyPair; both results are ignored.
        createContainer(containerName, initPin);
        verifyPin(containerName, initPin);
        byte[] apduBuffer = this.apduBuffer;
        //generate SM2 key pair
        apduBuffer[0] = (byte) 0x80; //CLA
        apduBuffer[1] = (byte) 0xCE; // INS
        // P1 0x02 asks for an SM2 key pair; the rest of the header matches the RSA request.
        apduBuffer[2] = (byte) 0x02; // P1
        apduBuffer[3] = 0x00; // P2
        apduBuffer[4] = (byte) (5 - 5); //be setted lc
        try {
            byte[] res1 = bleProvider.transmitAPDU(apduBuffer, (short) 0, (short) 5);
            byte[] res = this.getres(res1);
            if (res != null) {
                byte[] headbuf = {};
                // 65 bytes: the 0x04 uncompressed-point prefix, then 64 bytes of X||Y.
                byte[] tempbuf = new byte[0x01 + 0x40];
                tempbuf[0] = (byte) 0x04;
                // The coordinates start at reply offset 2, after two leading bytes.
                StringUtil.byteArrayCopy(res, (short) 0x02, tempbuf, (short) 0x01, (short) 0x40);
                // headbuf is empty, so the merge returns a fresh 65-byte copy of tempbuf.
                byte[] data = this.byteMerger(headbuf, tempbuf);
                return data;
            } else {
                // Error paths turn the decimal text of an SHCAException code into bytes with
                // hexStringToByteArray, so every outcome is returned as a byte array.
                if (StringUtil.checkSWofResp(res1, (byte) 0x62, (byte) 0x83)) {
                    Toast.makeText(mContext, "容器已被临时锁定！", Toast.LENGTH_LONG).show();
                    return StringUtil.hexStringToByteArray("" + SHCAException.CONTAINER_BLOCKED_TEMPORARY.getResCode());
                } else if (StringUtil.checkSWofResp(res1, (byte) 0x93, (byte) 0x03)) {
                    Toast.makeText(mContext, "应用已被永久锁定！", Toast.LENGTH_LONG).show();
                    return StringUtil.hexStringToByteArray("" + SHCAException.SERVICE_BLOCKED.getResCode());
                } else if (StringUtil.checkSWofResp(res1, (byte) 0x62, (byte) 0x82)) {
                    return StringUtil.hexStringToByteArray("" + SHCAException.LACK_OF_SPACE.getResCode());
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            return StringUtil.hexStringToByteArray("" + SHCAException.TRANSMIT_TIMEOUT.getResCode());
        }
        return StringUtil.hexStringToByteArray("" + SHCAException.FAILED.getResCode());
    }

    /**
     * 导入证书
     *
     * @param containerName
     * @param keyType       0:签名证书；1:加密证书
     * @param rsaCertificate
     * @param containerPin 用户（容器）密码
     * @return
     */
    public int importCertificate(String containerName, int keyType, byte[] rsaCertificate, String containerPin) {
        // Logs in first but ignores the result; a wrong PIN shows up later as a device status such
        // as 69 01. keyType is checked only after the VERIFY exchange.
        verifyPin(containerName, containerPin);
        // Only 0 (signing) and 1 (encryption) are accepted; P1 carries this value.
        if (keyType != 0 && keyType != 1) {
            return SHCAException.KEY_TYPE_ERROR.getResCode();
        }
        try {
            byte[] tempBuffer = new byte[3000];
            short off = 0;
            // Certificate TLV: tag 0xCB, a length written by TLVTools.setLength, then the DER
            // bytes.
            tempBuffer[off++] = (byte) 0xCB;
            off = TLVTools.setLength(tempBuffer, off, (short) rsaCertificate.length);
            StringUtil.byteArrayCopy(rsaCertificate, (short) 0, tempBuffer, off, (short) rsaCertificate.length);
            off += rsaCertificate.length;
            // SHA-1 is taken over the whole CB TLV (tag, length and certificate), not over the
            // certificate alone.
            byte[] temp = new byte[off];
            StringUtil.byteArrayCopy(tempBuffer, (short) 0, temp, (short) 0, (short) temp.length);
            String certficateHash = sha1(StringUtil.byteArrayToHexString(temp));
            // Appends a D4 TLV holding the first 8 bytes of that digest, so the device can check
            // the transfer.
            tempBuffer[off++] = (byte) 0xD4;
            tempBuffer[off++] = (byte) 8;
            StringUtil.byteArrayCopy(StringUtil.hexStringToByteArray(certficateHash), (short) 0, tempBuffer, off, (short) 8);
            off += 8;
            short apduOff = 0;
            byte index = 0;
            byte[] apduBuffer = this.apduBuffer;
            apduBuffer[0] = (byte) 0x80; //CLA
            apduBuffer[1] = (byte) 0xC8; // INS
            apduBuffer[2] = (byte) keyType; // P1
            short mustSent = 0;
            byte[] res;
            // Chained send. Full 255-byte blocks use P2 = index, and the last block uses P2 = 0x80
            // | index. Example: 600 bytes go out as 255 (P2 00), 255 (P2 01) and 90 (P2 82).
            while (true) {
                // The tempBuffer limit of 3000 bytes allows at most 12 blocks, so the byte index
                // never overflows.
                if (off - apduOff >= 255) {
                    apduBuffer[3] = index;
                    apduBuffer[4] = (byte) (255 & 0xFF);
                    StringUtil.byteArrayCopy(tempBuffer, apduOff, apduBuffer, (short) 5, (short) 255);
                    mustSent = (short) (5 + 255);
                    apduOff += 255;
                } else {
                    // The 0x80 bit tells the device this is the final block. Exactly 255 remaining
                    // bytes still go through the full-block branch, followed by an empty final
                    // block.
                    apduBuffer[3] = (byte) (0x80 | index);
                    apduBuffer[4] = (byte) ((off - apduOff) & 0xFF); //be setted lc
                    StringUtil.byteArrayCopy(tempBuffer, apduOff, apduBuffer, (short) 5, (short) (off - apduOff));
                    mustSent = (short) (5 + (off - apduOff));
                    apduOff = off;
                }
                res = bleProvider.transmitAPDU(apduBuffer, (short) 0, mustSent);
                // Any non-9000 status stops sending at once; the rest of the certificate is not
                // sent.
                if (StringUtil.checkSWofResp(res, (byte) 0x90, (byte) 0x00))
                    index++;
                else
                    break;
                // Success only after the final block has been acknowledged.
                if (apduOff >= off)
                    return SHCAException.SUCCESS.getResCode();

            }

            // Status mapping for a failed block: 62 83 temporary lock, 93 03 permanent lock, 69 01
            // not logged in; anything else is FAILED.
            if (StringUtil.checkSWofResp(res, (byte) 0x62, (byte) 0x83)) {
                Toast.makeText(mContext, "容器已被临时锁定！", Toast.LENGTH_LONG).show();
                return SHCAException.CONTAINER_BLOCKED_TEMPORARY.getResCode();
            } else if (StringUtil.checkSWofResp(res, (byte) 0x93, (byte) 0x03)) {
                Toast.makeText(mContext, "应用已被永久锁定！", Toast.LENGTH_LONG).show();
                return SHCAException.SERVICE_BLOCKED.getResCode();
            } else if (StringUtil.checkSWofResp(res, (byte) 0x69, (byte) 0x01)) {
                return SHCAException.NO_LOGIN.getResCode();
            }
            return SHCAException.FAILED.getResCode();

        } catch (CertificateException e) {
            // Certificate errors map to CERT_INVALID. Any other exception, including array
            // overflow from an oversized certificate, maps to CERT_SAVE_EXCEPTION.
            e.printStackTrace();
            return SHCAException.CERT_INVALID.getResCode();
        } catch (Exception e) {
            e.printStackTrace();
            return SHCAException.CERT_SAVE_EXCEPTION.getResCode();
        }


    }

    /**
     * 导入加密密钥对
     *
     * @param containerName
     * @param containerPin
     * @param encryptdata   加密密钥数据
     * @return 0:成功，1:失败
     */
    public int importEncryptionKeyPair(String containerName, String containerPin, byte[] encryptdata) {
        // Logs in but ignores the result, as importCertificate does.
        verifyPin(containerName, containerPin);
        try {
            byte[] res = null;

            byte[] tempBuffer = new byte[3000];
            short off = 0;
            // Container names over 15 bytes throw here, and the catch returns 1.
            off = appendContainerNameTlv(tempBuffer, off, containerName);
            // D3 holds 32 bytes taken from encryptdata offset 44.
            tempBuffer[off++] = (byte) 0xD3;
            tempBuffer[off++] = (byte) 32;
            StringUtil.byteArrayCopy(encryptdata, (short) 44, tempBuffer, off, (short) 32);
            off += 32;
            // D2 declares 64 bytes, made of two 32-byte slices from offsets 112 and 176. Here 112
            // = 44 + 32 + 4 + 32.
            tempBuffer[off++] = (byte) 0xD2;
            tempBuffer[off++] = (byte) 64;
            // Second D2 slice: 112 + 64 = 176.
            StringUtil.byteArrayCopy(encryptdata, (short) (44 + 32 + 4 + 32), tempBuffer, off, (short) 32);
            off += 32;
            StringUtil.byteArrayCopy(encryptdata, (short) (44 + 32 + 4 + 32 + 64), tempBuffer, off, (short) 32);
            off += 32;
            // D1 declares 112 bytes: 32 from 240, 32 from 304, 32 from 336 and 16 from 372. That
            // adds to 112.
            tempBuffer[off++] = (byte) 0xD1;
            tempBuffer[off++] = (byte) 112;
            // The last slice starts at 112 + 260 = 372 and ends at 388, so encryptdata must be at
            // least 388 bytes.
            StringUtil.byteArrayCopy(encryptdata, (short) (44 + 32 + 4 + 32 + 128), tempBuffer, off, (short) 32);
            off += 32;
            StringUtil.byteArrayCopy(encryptdata, (short) (44 + 32 + 4 + 32 + 192), tempBuffer, off, (short) 32);
            off += 32;
            StringUtil.byteArrayCopy(encryptdata, (short) (44 + 32 + 4 + 32 + 224), tempBuffer, off, (short) 32);
            off += 32;
            // Only 16 bytes here, which closes the 112-byte D1 value.
            StringUtil.byteArrayCopy(encryptdata, (short) (44 + 32 + 4 + 32 + 260), tempBuffer, off, (short) 16);
            off += 16;
            // Sent chained with INS C7. Any non-null reply, even an empty one, counts as success.
            res = transmitInCase4((byte) 0x80, (byte) 0xC7, (byte) 0, (byte) 0, tempBuffer, off, true);
            // Returns 0 or 1 rather than SHCAException codes: 0 for success, 1 for a null reply or
            // any exception.
            if (res != null) {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }

        return 1;
    }

    /**
     * 多次获取返回数据
     *
     * @param response
     * @return 拼接后的返回数据，失败返回null
     */
    public byte[] getres(byte[] response) {
        // Data is gathered as hex text and converted back to bytes once, at the end.
        StringBuilder sb = new StringBuilder();
        while (true) {

            // On 90 00 the data part (everything but the last two bytes) is appended and the loop
            // ends.
            if (StringUtil.checkSWofResp(response, (byte) 0x90, (byte) 0x00)) {
                sb.append(StringUtil.byteArrayToHexString(response, (short) 0, (short) (response.length - 2)));
                break;
            } else if (StringUtil.checkSW1ofResp(response, (byte) 0x61)) {
                // On 61 xx the data is kept, and GET RESPONSE is sent with Le = SW2, the count the
                // device reported as waiting.
                sb.append(StringUtil.byteArrayToHexString(response, (short) 0, (short) (response.length - 2)));
                byte[] apduBuffer = this.apduBuffer;
                apduBuffer[0] = 0x00; //CLA
                apduBuffer[1] = (byte) 0xC0; // INS
                apduBuffer[2] = 0x00; // P1
                apduBuffer[3] = 0x00; // P2
                // Example: a reply of 200 bytes plus 61 38 asks for 0x38 = 56 more. If that answer
                // ends in 90 00, the result is 256 bytes.
                apduBuffer[4] = (byte) response[response.length - 1];
                try {
                    response = bleProvider.transmitAPDU(apduBuffer, (short) 0, (short) 5);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                // After a GET RESPONSE, any status other than 61 xx or 90 00 ends the loop and
                // returns what was gathered so far. A bad first reply returns null instead.
                if (StringUtil.checkSW1ofResp(response, (byte) 0x61) || StringUtil.checkSWofResp(response, (byte) 0x90, (byte) 0x00))
                    continue;
                else {
                    break;
                }

            } else {
                return null;
            }
        }

        // This overwrites the shared apduBuffer, so callers cannot reuse a header built before
        // calling getres.
        return StringUtil.hexStringToByteArray(sb.toString());
    }

    /**
     * 导出签名证书或密钥
     *
     * @param containerName
     * @param exportType    0:证书，1:公钥
     * @param keyType       0:签名证书；1:加密证书
     * @return
     */
    private byte[] exportCertificationOrPublicKey(String containerName, byte exportType, byte keyType) {
        // Selects the container, ignoring the result, then sends 80 C9 with P1 = exportType and P2
        // = keyType.
        try {
            // Every failure, whether a bad status or an exception, ends in the null at the bottom.
            selectcontainer(containerName);
            byte[] apduBuffer = this.apduBuffer;
            apduBuffer[0] = (byte) 0x80; //CLA
            apduBuffer[1] = (byte) 0xC9; // INS
            // exportType 0 exports the certificate and 1 the public key, as the callers below use
            // it.
            apduBuffer[2] = exportType; // P1
            apduBuffer[3] = keyType;
            apduBuffer[4] = (byte) 0x00;
            byte[] res;
            StringBuilder sb = new StringBuilder();
            // First reply, then the same GET RESPONSE chaining as getres.
            res = bleProvider.transmitAPDU(apduBuffer, (short) 0, (short) 5);
            while (true) {

                // 90 00 closes the collection; 61 xx fetches SW2 more bytes.
                if (StringUtil.checkSWofResp(res, (byte) 0x90, (byte) 0x00)) {
                    sb.append(StringUtil.byteArrayToHexString(res, (short) 0, (short) (res.length - 2)));
                    break;
                } else if (StringUtil.checkSW1ofResp(res, (byte) 0x61)) {
                    sb.append(StringUtil.byteArrayToHexString(res, (short) 0, (short) (res.length - 2)));

                    apduBuffer[0] = 0x00; //CLA
                    apduBuffer[1] = (byte) 0xC0; // INS
                    apduBuffer[2] = 0x00; // P1
                    apduBuffer[3] = 0x00; // P2
                    // Le comes from SW2, the count the device reported as waiting.
                    apduBuffer[4] = (byte) res[res.length - 1];
                    res = bleProvider.transmitAPDU(apduBuffer, (short) 0, (short) 5);
                    if (StringUtil.checkSW1ofResp(res, (byte) 0x61) || StringUtil.checkSWofResp(res, (byte) 0x90, (byte) 0x00))
                        continue;
                    else {
                        break;
                    }

                } else {
                    return null;
                }
            }
            // Still wrapped in the device's outer TLV; callers strip it.
            return StringUtil.hexStringToByteArray(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 导出签名证书
     *
     * @param containerName
     * @param keyType        0:签名证书；1:加密证书
     * @return
     */
    public byte[] exportCertificate(String containerName, int keyType) {
        // Certificate export (P1 0). A null reply is passed on as null.
        byte[] res = exportCertificationOrPublicKey(containerName, (byte) 0x00, (byte) keyType);
        if (res == null)
            return null;
        // Removes the outer TLV header: the value starts after the tag-length width and runs for
        // the value length.
        short vLen = TLVTools.getValueLength(res, (short) 0);
        byte certTLWidth = TLVTools.getTLWidth(res, (short) 0);
        // Example: a reply starting 30 82 04 00 has a width of 4 and length 1024, so bytes 4 to
        // 1027 are returned.
        return StringUtil.subBytes(res, (short) ((short) certTLWidth), (short) vLen);
    }

    /**
     * Set by exportPubKey to hex text: the modulus length, then the modulus, then the exponent.
     */
    public String Pubkey = null;

    /**
     * 导出签名公钥
     *
     * @param containerName
     * @param keyType       0:签名证书；1:加密证书
     * @return
     */
    public byte[] exportPubKey(String containerName, int keyType) {
        // Public-key export (P1 1). The reply is a modulus TLV followed by an exponent TLV.
        byte[] res = exportCertificationOrPublicKey(containerName, (byte) 0x01, (byte) keyType);
        if (res == null)
            return null;
        // Reads the modulus TLV at offset 0.
        short nLen = TLVTools.getValueLength(res, (short) 0);
        byte nTLWidth = TLVTools.getTLWidth(res, (short) 0);
        String modeHex = StringUtil.byteArrayToHexString(StringUtil.subBytes(res, (short) ((short) nTLWidth), (short) nLen));
        // The exponent TLV starts right after the modulus value. Example: a width of 4 and a
        // 256-byte modulus put it at offset 260.
        short eLen = TLVTools.getValueLength(res, (short) (nLen + nTLWidth));
        byte eTLWidth = TLVTools.getTLWidth(res, (short) (nLen + nTLWidth));
        String exponentHex = StringUtil.byteArrayToHexString(StringUtil.subBytes(res, (short) ((short) (nTLWidth + nLen + eTLWidth)), (short) eLen));
        // All three branches build the same string. Example: a 256-byte modulus gives "100", then
        // the modulus hex, then the exponent hex.
        if (nTLWidth == 2)
            Pubkey = "" + Integer.toHexString(nLen) + modeHex + "" + exponentHex;
        else if (nTLWidth == 3)
            Pubkey = "" + Integer.toHexString(nLen) + modeHex + "" + exponentHex;
        else
            Pubkey = "" + Integer.toHexString(nLen) + modeHex + "" + exponentHex;
        KeyFactory factory;
        try {
            factory = KeyFactory.getInstance("RSA");
            // Radix-16 parsing always gives a non-negative modulus, whatever the leading nibble.
            BigInteger n = new BigInteger(modeHex, 16);  //modulus
            BigInteger e = new BigInteger(exponentHex, 16);   //publicExponent
            RSAPublicKeySpec spec = new RSAPublicKeySpec(n, e);
            RSAPublicKey pubkey = (RSAPublicKey) factory.generatePublic(spec);
            // An RSAPublicKey's getEncoded is the X.509 SubjectPublicKeyInfo DER. Wrapping it in
            // X509EncodedKeySpec and reading it back returns the same bytes.
            byte[] keyEncoded = pubkey.getEncoded();
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec
                    (keyEncoded);
            // Returns the DER public key, while Pubkey keeps the raw hex form.
            return x509EncodedKeySpec.getEncoded();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (InvalidKeySpecException e1) {
            e1.printStackTrace();
        }

        // Reached only when the RSA key factory rejects the algorithm or the spec.
        return null;
    }

    /**
     * 创建容器
     * @param containerName 容器名
     * @param initPin 初始PIN
     * @return
     */
    public int createContainer(String containerName, String initPin) {
        // 00 E0 creates a container. Data is a name TLV (tag 01) followed by an encrypted
        // initial-PIN TLV (tag 03).
        byte[] apduBuffer = this.apduBuffer;
        apduBuffer[0] = (byte) 0x00; //CLA
        // Unlike appendContainerNameTlv, this path does not check the name length and uses the
        // default charset.
        apduBuffer[1] = (byte) 0xE0; // INS
        apduBuffer[2] = (byte) 0x00;
        apduBuffer[3] = (byte) 0x00;
        short off = 5;

        // Name TLV written directly from the name bytes.
        byte[] containerNameBuff = containerName.getBytes();
        apduBuffer[off++] = (byte) 0x01;
        apduBuffer[off++] = (byte) containerNameBuff.length;
        StringUtil.byteArrayCopy(containerNameBuff, (short) 0, apduBuffer, off, (short) containerNameBuff.length);
        off += containerNameBuff.length;
        byte[] tempbuffer = new byte[16];
        String pinsha1 = null;
        try {
            // The first 16 bytes of SHA-1(session random) encrypt the padded initial-PIN LV block.
            pinsha1 = sha1(StringUtil.byteArrayToHexString(random));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        byte[] userpinBuff = initPin.getBytes();
        StringUtil.byteArrayCopy(StringUtil.hexStringToByteArray(pinsha1), (short) 0, tempbuffer, (short) 0, (short) tempbuffer.length);
        // LV block: length byte, then the PIN bytes. initPin is not length-checked here.
        byte[] userPinLV = new byte[(short) (userpinBuff.length + 1)];
        userPinLV[0] = (byte) userpinBuff.length;
        StringUtil.byteArrayCopy(userpinBuff, (short) 0, userPinLV, (short) 1, userPinLV[0]);
        byte[] paddingres = DesTools.bytesPadding8000s(userPinLV);
        byte[] encryptdate = DesTools.encryptBy3DesECBNoPadding(tempbuffer, paddingres);
        apduBuffer[off++] = (byte) 0x03;
        apduBuffer[off++] = (byte) encryptdate.length;
        StringUtil.byteArrayCopy(encryptdate, (short) 0, apduBuffer, off, (short) encryptdate.length);
        off += encryptdate.length;
        // Lc = name length + 4 (two tag/length pairs) + ciphertext length, which equals off − 5.
        // Example: a 3-byte name and 16-byte ciphertext give Lc 23 and a 28-byte frame.
        byte lc = (byte) (containerNameBuff.length + 4 + encryptdate.length);
        apduBuffer[4] = lc; //be setted lc
        try {
            byte[] res = bleProvider.transmitAPDU(apduBuffer, (short) 0, off);
            // 90 00 is success; any other status is CREATE_CONTAINER_ERROR.
            if (StringUtil.checkSWofResp(res, (byte) 0x90, (byte) 0x00))
                return SHCAException.SUCCESS.getResCode();
            else
                return SHCAException.CREATE_CONTAINER_ERROR.getResCode();
        } catch (Exception SCPTrustException) {
            // The exception is neither printed nor rethrown; only the code tells the caller.
            return SHCAException.TRANSMIT_TIMEOUT.getResCode();
        }

    }


    /**
     * 获取容器列表
     *
     * @return 容器列表
     */
    public List<String> getContainerList() {
        // Always returns a list, never null. It is empty when the device fails or reports no
        // containers.
        List<String> containerList = new Vector<String>();
        byte[] apduBuffer = this.apduBuffer;
        apduBuffer[0] = (byte) 0x80; //CLA
        apduBuffer[1] = (byte) 0xCB; // INS
        apduBuffer[2] = 0x00; // P1
        apduBuffer[3] = 0x00; // P2
        apduBuffer[4] = (byte) 0x00;

        byte[] res;
        try {
            // 80 CB lists containers. The reply is a sequence of tag, length, name entries
            // followed by the status word.
            res = bleProvider.transmitAPDU(apduBuffer, (short) 0, (short) 5);
            if (StringUtil.checkSWofResp(res, (byte) 0x90, (byte) 0x00)) {

                // Steps through entries until the two status bytes. Example: 01 02 41 42 01 00 01
                // 01 43 gives ["AB", "C"].
                for (short off = 0; off < res.length - 2; ) {
                    // The length byte is read as signed, so only lengths 1 to 127 produce a name.
                    // A zero-length entry is stepped over.
                    if (res[off + 1] > 0) {
                        String containerName;
                        try {
                            // Names are decoded as UTF-8, matching appendContainerNameTlv.
                            containerName = new String(StringUtil.subBytes(res, (short) (off + 2), (short) res[off + 1]), CHARSET_UTF_8);
                            containerList.add(containerName);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    // Each step moves past tag and length (2) plus the value length.
                    off += (short) 2 + res[off + 1];
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return containerList;
    }

    /**
     * Logs into the container (verifyPin also selects it), then sends 00 0E with no data. 90 00
     * means deleted; any other status returns NO_MATCH_ALIAS.
     */
    public int deleteContainer(String containerName, String initPin) {
        // The verify result is ignored; a wrong PIN shows up only through the delete command's
        // status.
        verifyPin(containerName, initPin);
        try {
            byte[] apduBuffer = this.apduBuffer;
            apduBuffer[0] = (byte) 0x00; //CLA
            // INS 0x0E, with P1, P2 and Lc all zero.
            apduBuffer[1] = (byte) 0x0E; // INS
            apduBuffer[2] = (byte) 0x00;
            apduBuffer[3] = (byte) 0x00;
            apduBuffer[4] = (byte) 0x00;
            byte[] res = bleProvider.transmitAPDU(apduBuffer, (short) 0, (short) 5);
            // Transport exceptions return TRANSMIT_TIMEOUT; every other non-9000 case falls to
            // NO_MATCH_ALIAS.
            if (StringUtil.checkSWofResp(res, (byte) 0x90, (byte) 0x00))
                return SHCAException.SUCCESS.getResCode();
        } catch (Exception SCPTrustException) {
            SCPTrustException.printStackTrace();
            return SHCAException.TRANSMIT_TIMEOUT.getResCode();
        }
        return SHCAException.NO_MATCH_ALIAS.getResCode();
    }

    /**
     * GET CHALLENGE (00 84) returning randomLen bytes without the status word, or null on failure.
     * It calls this.transmitAPDU rather than bleProvider, which lets the constructor use it before
     * the singleton field is assigned.
     */
    public byte[] genRandom(int randomLen) {
        byte[] apduBuffer = this.apduBuffer;
        apduBuffer[0] = (byte) 0x00; //CLA
        apduBuffer[1] = (byte) 0x84; // INS
        apduBuffer[2] = 0x00; // P1
        apduBuffer[3] = 0x00; // P2
        // Le is the requested length masked to one byte. Example: 8 gives 08; 256 would give 00.
        apduBuffer[4] = (byte) (randomLen & 0xFF);
        byte[] res;
        try {
            // The status word is checked before it is stripped, so a failed reply is never
            // mistaken for random data.
            res = transmitAPDU(apduBuffer, (short) 0, (short) 5);
            if (StringUtil.checkSWofResp(res, (byte) 0x90, (byte) 0x00))
                return StringUtil.subBytes(res, (short) 0, (short) (res.length - 2));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sends tempBuffer[0..off) in 255-byte blocks, then gathers the whole reply through GET
     * RESPONSE chaining. With needBlocks false, the last block carries p2 instead of 0x80 | index,
     * but earlier blocks still carry the index. It returns the joined data without the status
     * word, or null.
     */
    public byte[] transmitInCase4(byte cla, byte ins, byte p1, byte p2, byte[] tempBuffer, short off, boolean needBlocks) {
        short apduOff = 0;
        byte index = 0;
        byte[] apduBuffer = this.apduBuffer;
        apduBuffer[0] = cla; //CLA
        apduBuffer[1] = ins; // INS
        apduBuffer[2] = p1; // P1
        byte[] res;
        short mustSent = 0;
        // Example: 300 bytes with needBlocks true go out as P2 00 / Lc FF / 255 bytes, then P2 81
        // / Lc 2D / 45 bytes.
        while (true) {
            // A payload of exactly 255 bytes goes out as a full block followed by a final block
            // with Lc 0.
            if (off - apduOff >= 255) {
                apduBuffer[3] = index;
                apduBuffer[4] = (byte) (255 & 0xFF);
                StringUtil.byteArrayCopy(tempBuffer, apduOff, apduBuffer, (short) 5, (short) 255);
                mustSent = (short) (5 + 255);
                apduOff += 255;
            } else {
                // The 0x80 bit marks the final block for commands that use block numbering.
                if (needBlocks)
                    apduBuffer[3] = (byte) (0x80 | index);
                else
                    apduBuffer[3] = p2;
                apduBuffer[4] = (byte) ((off - apduOff) & 0xFF); //be setted lc
                StringUtil.byteArrayCopy(tempBuffer, apduOff, apduBuffer, (short) 5, (short) (off - apduOff));
                mustSent = (short) (5 + (off - apduOff));
                apduOff = off;
            }
            try {
                res = null;
                // res is cleared first, so an exception never leaves an earlier reply in res.
                res = bleProvider.transmitAPDU(apduBuffer, (short) 0, mustSent);
                // 90 00 moves to the next block, or once everything is sent, on to reading.
                if (StringUtil.checkSWofResp(res, (byte) 0x90, (byte) 0x00)) {
                    index++;
                    // A 61 xx reply also leaves the send loop, even if blocks remain, and its
                    // waiting data is fetched below. Any other status returns null.
                    if (apduOff < off)
                        continue;
                } else if (!StringUtil.checkSW1ofResp(res, (byte) 0x61))
                    return null;
                // 数据全部发出或卡片提示有待取数据时，转入读取返回数据
                break;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }
        // Same collection loop as getres, working on the reply that ended the send loop.
        StringBuilder sb = new StringBuilder();
        while (true) {

            // 90 00 means the reply is complete and only its data part is kept.
            if (StringUtil.checkSWofResp(res, (byte) 0x90, (byte) 0x00)) {
                sb.append(StringUtil.byteArrayToHexString(res, (short) 0, (short) (res.length - 2)));
                break;
            } else if (StringUtil.checkSW1ofResp(res, (byte) 0x61)) {
                sb.append(StringUtil.byteArrayToHexString(res, (short) 0, (short) (res.length - 2)));
                apduBuffer[0] = 0x00; //CLA
                apduBuffer[1] = (byte) 0xC0; // INS
                apduBuffer[2] = 0x00; // P1
                apduBuffer[3] = 0x00; // P2
                // Le is taken from SW2 of the previous reply.
                apduBuffer[4] = (byte) res[res.length - 1];
                try {
                    res = bleProvider.transmitAPDU(apduBuffer, (short) 0, (short) 5);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                if (StringUtil.checkSW1ofResp(res, (byte) 0x61) || StringUtil.checkSWofResp(res, (byte) 0x90, (byte) 0x00))
                    continue;
                else {
                    break;
                }

            } else {
                // Reached only when the reply that ended the send loop has neither 90 00 nor 61
                // xx.
                return null;
            }
        }
        // Joined data of every reply, without status words.
        return StringUtil.hexStringToByteArray(sb.toString());
    }

    /**
     * 公钥加密接口
     *
     * @param containName 容器名
     * @param keyType     0:签名证书；1:加密证书
     * @param inData      明文
     * @return 公钥加密数据
     */
    public byte[] pubKeyEncryption(String containName, byte keyType, byte[] inData) {

        byte[] res = null;
        // Selects the container, ignoring the result. No PIN is needed for public-key encryption.
        selectcontainer(containName);
        byte[] tempBuffer = new byte[3000];
        short off = 0;
        // Input is sent as a CC TLV; its length comes from TLVTools.setLength.
        tempBuffer[off++] = (byte) 0xCC;
        off = TLVTools.setLength(tempBuffer, off, (short) inData.length);
        StringUtil.byteArrayCopy(inData, (short) 0, tempBuffer, off, (short) (inData.length));
        off += (short) inData.length;
        // 80 4C with P1 = keyType, chained with block numbering.
        res = transmitInCase4((byte) 0x80, (byte) 0x4C, keyType, (byte) 0x00, tempBuffer, off, true);
        if (res != null) {
            byte TLWidth = TLVTools.getTLWidth(res, (short) 0);
            short vLenth = TLVTools.getValueLength(res, (short) 0);
            // The outer TLV of the reply is stripped and only its value returned.
            res = StringUtil.subBytesfor(res, (short) ((short) TLWidth), (short) vLenth);
            return res;
        } else
            return null;
    }

    /**
     * 私钥解密接口
     *
     * @param containerName 容器名
     * @param keyType       0:签名证书/其它；1:加密证书
     * @param encryptedData 待解密数据
     * @param containerPin 用户（容器）密码
     * @return RSA解密结果
     */
    public byte[] priKeyDecryption(String containerName, byte keyType, byte[] encryptedData, String containerPin) {
        byte[] res = null;
        // Logs in first and ignores the result; a failed login shows up as a null result.
        verifyPin(containerName, containerPin);
        byte[] tempBuffer = new byte[3000];
        short off = 0;
        // Ciphertext goes in a CD TLV, under INS 48.
        tempBuffer[off++] = (byte) 0xCD;
        off = TLVTools.setLength(tempBuffer, off, (short) encryptedData.length);
        StringUtil.byteArrayCopy(encryptedData, (short) 0, tempBuffer, off, (short) encryptedData.length);
        off += (short) encryptedData.length;
        // P1 carries keyType unchanged.
        res = transmitInCase4((byte) 0x80, (byte) 0x48, keyType, (byte) 0x00, tempBuffer, off, true);
        if (res != null) {
            // Unlike pubKeyEncryption, the reply is returned whole, with its TLV header left in
            // place.
            return res;
        } else
            return null;
    }

    /**
     * Symmetric ECB operation on the device. Data is a D1 key TLV plus a CC (mode 0) or CD (other
     * modes) data TLV, sent with 00 E1. The outer TLV of the reply is stripped.
     */
    public byte[] calcWithSymAlgECB(byte[] keyValue, byte[] inData, byte mode, byte algType) {
        byte[] res = null;
        byte[] tempBuffer = new byte[3000];
        short off = 0;
        tempBuffer[off++] = (byte) 0xD1;
        off = TLVTools.setLength(tempBuffer, off, (short) keyValue.length);
        StringUtil.byteArrayCopy(keyValue, (short) 0, tempBuffer, off, (short) keyValue.length);
        off += (short) keyValue.length;
        // mode 0 selects tag CC; any other mode selects CD.
        if (mode == 0) {
            tempBuffer[off++] = (byte) 0xCC;
        } else {
            tempBuffer[off++] = (byte) 0xCD;
        }
        off = TLVTools.setLength(tempBuffer, off, (short) inData.length);
        StringUtil.byteArrayCopy(inData, (short) 0, tempBuffer, off, (short) inData.length);
        off += (short) inData.length;
        // P1 = 0x00, 0x01 or 0x02 for algType 0, 1 or other, plus 0x20 when mode is non-zero.
        // Example: mode 1 with algType 1 gives 0x21.
        byte P1 = 0;
        if (mode == 0) {
            if (algType == 0)
                P1 = (byte) 00;
            else if (algType == 1)
                P1 = (byte) 0x01;
            else
                P1 = (byte) 0x02;
        } else {
            if (algType == 0)
                P1 = 0x20;
            else if (algType == 1)
                P1 = 0x21;
            else
                P1 = 0x22;
        }
        // Sent in chained blocks; a null reply gives a null result.
        res = transmitInCase4((byte) 0x00, (byte) 0xe1, P1, (byte) 0x00, tempBuffer, off, true);
        if (res != null) {
            byte TLWidth = TLVTools.getTLWidth(res, (short) 0);
            short vLenth = TLVTools.getValueLength(res, (short) 0);
            // Keeps only the value of the reply's outer TLV.
            res = StringUtil.subBytes(res, (short) ((short) TLWidth), (short) vLenth);
            return res;
        } else
            return null;

    }

    /**
     * CBC variant of calcWithSymAlgECB. It adds a D0 TLV carrying the IV after the data TLV.
     */
    public byte[] calcWithSymAlgCBC(byte[] keyValue, byte[] inData, byte[] ivData, byte mode, byte algType) {
        byte[] res = null;
        byte[] tempBuffer = new byte[3000];
        short off = 0;
        tempBuffer[off++] = (byte) 0xD1;
        off = TLVTools.setLength(tempBuffer, off, (short) keyValue.length);
        StringUtil.byteArrayCopy(keyValue, (short) 0, tempBuffer, off, (short) keyValue.length);
        off += (short) keyValue.length;
        if (mode == 0) {
            tempBuffer[off++] = (byte) 0xCC;
        } else {
            tempBuffer[off++] = (byte) 0xCD;
        }
        off = TLVTools.setLength(tempBuffer, off, (short) inData.length);
        StringUtil.byteArrayCopy(inData, (short) 0, tempBuffer, off, (short) inData.length);
        off += (short) inData.length;
        // The IV TLV goes after the key and data TLVs.
        tempBuffer[off++] = (byte) 0xD0;
        off = TLVTools.setLength(tempBuffer, off, (short) ivData.length);
        StringUtil.byteArrayCopy(ivData, (short) 0, tempBuffer, off, (short) ivData.length);
        off += (short) ivData.length;
        // P1 adds 0x10 to the ECB values for CBC. Example: mode 0 with algType 2 gives 0x12; mode
        // 1 with algType 0 gives 0x30.
        byte P1 = 0;
        if (mode == 0) {
            if (algType == 0)
                P1 = 0x10;
            else if (algType == 1)
                P1 = 0x11;
            else
                P1 = 0x12;
        } else {
            if (algType == 0)
                P1 = 0x30;
            else if (algType == 1)
                P1 = 0x31;
            else
                P1 = 0x32;
        }
        // Same transport and reply stripping as the ECB variant.
        res = transmitInCase4((byte) 0x00, (byte) 0xe1, P1, (byte) 0x00, tempBuffer, off, true);

        if (res != null) {
            byte TLWidth = TLVTools.getTLWidth(res, (short) 0);
            short vLenth = TLVTools.getValueLength(res, (short) 0);
            res = StringUtil.subBytes(res, (short) ((short) TLWidth), (short) vLenth);
            return res;
        } else
            return null;

    }


    /**
     * @param containerName 容器名称
     * @param hashType      哈希算法类型
     * @param inData        未填充的原文数据
     * @param containerPin 容器密码
     * @return 签名数据
     */
    public byte[] signData(String containerName, int hashType, byte[] inData, String containerPin) {
        byte[] res = null;
        // Login result ignored. The device hashes and pads the raw data itself.
        verifyPin(containerName, containerPin);
        try {
            byte[] tempBuffer = new byte[3000];
            short off = 0;
            // Raw data goes in a CC TLV. The 3000-byte buffer limits how large inData can be.
            tempBuffer[off++] = (byte) 0xCC;
            off = TLVTools.setLength(tempBuffer, off, (short) inData.length);
            StringUtil.byteArrayCopy(inData, (short) 0, tempBuffer, off, (short) inData.length);
            off += (short) inData.length;
            // P1 is hashType + 1. Example: hashType 0 sends P1 01, unlike signDataWithHash, which
            // sends hashType unchanged.
            res = transmitInCase4((byte) 0x80, (byte) 0x4E, (byte) (hashType + 1), (byte) 0x00, tempBuffer, off, true);
            if (res != null) {
                byte TLWidth = TLVTools.getTLWidth(res, (short) 0);
                short vLenth = TLVTools.getValueLength(res, (short) 0);
                res = StringUtil.subBytes(res, (short) ((short) TLWidth), (short) vLenth);
                return res;
            } else
                return null;
        } catch (Exception e) {
            // Any exception, including overflow of tempBuffer, returns null without being printed.
            return null;
        }

    }

    /**
     * @param containerName
     * @param hashType      0:sha1，1:sha256，其它:不填充
     * @param hash          hash摘要数据
     * @param containerPin 容器密码
     * @return 签名数据
     */
    public byte[] signDataWithHash(String containerName, int hashType, byte[] hash, String containerPin) {
        byte[] res = null;
        // Login result ignored. For hashType 0 or 1, the PKCS#1 block is built locally for a
        // 2048-bit key.
        verifyPin(containerName, containerPin);
        try {
            byte[] tempBuffer = new byte[3000];
            short off = 0;
            byte[] paddingbuf = null;
            // hashType 0 pads a SHA-1 digest and 1 pads a SHA-256 digest. Any other value sends
            // the hash as given.
            if (hashType == 0) {
                paddingbuf = this.computeRSASign(hash, (byte) 0, (short) hash.length, 2048 / 8);
                tempBuffer[off++] = (byte) 0xCC;
                // 82 01 00 is the two-byte BER length for 256, the size of a 2048-bit padded
                // block.
                tempBuffer[off++] = (byte) 0x82;
                tempBuffer[off++] = (byte) 0x01;
                tempBuffer[off++] = (byte) 0x00;
                StringUtil.byteArrayCopy(paddingbuf, (short) 0, tempBuffer, off, (short) 256);
                off += (short) 256;
            } else if (hashType == 1) {
                // SHA-256 padding uses the 19-byte DigestInfo prefix.
                paddingbuf = this.computeRSASha256Sign(hash, (byte) 0, (short) hash.length, 2048 / 8);
                tempBuffer[off++] = (byte) 0xCC;
                tempBuffer[off++] = (byte) 0x82;
                tempBuffer[off++] = (byte) 0x01;
                tempBuffer[off++] = (byte) 0x00;
                StringUtil.byteArrayCopy(paddingbuf, (short) 0, tempBuffer, off, (short) 256);
                off += (short) 256;
            } else {
                // Unpadded path: the hash goes in a CC TLV with its own length.
                tempBuffer[off++] = (byte) 0xCC;
                off = TLVTools.setLength(tempBuffer, off, (short) hash.length);
                StringUtil.byteArrayCopy(hash, (short) 0, tempBuffer, off, (short) hash.length);
                off += (short) hash.length;
            }

            // P1 is hashType itself, without the +1 that signData adds.
            res = transmitInCase4((byte) 0x80, (byte) 0x4E, (byte) hashType, (byte) 0x00, tempBuffer, off, true);
            if (res != null) {
                byte TLWidth = TLVTools.getTLWidth(res, (short) 0);
                short vLenth = TLVTools.getValueLength(res, (short) 0);
                res = StringUtil.subBytes(res, (short) ((short) TLWidth), (short) vLenth);
                return res;
            } else
                return null;
        } catch (Exception e) {
            return null;
        }

    }

    // PKCS#1 v1.5 padding: 00 01 FF..FF 00 DigestInfo hash
    private byte[] computeRSASign(byte[] buffer, byte offset, short length, int keyLength) {

        // Builds an EMSA-PKCS1-v1_5 block in the shared tempbuf: 00 01, FF padding, 00, a 15-byte
        // DigestInfo prefix, then the hash.
        final int paddingByte = 0xFF;
        // Padding length = key length − hash length − 15 − 3. Example: SHA-1 (20 bytes) with a
        // 256-byte key gives 218, and 2 + 218 + 1 + 15 + 20 = 256.
        short psLength = (short) (keyLength - length - 15 - 3);

        short index = 0;

        // Writes into tempbuf, which is shared; the returned array is overwritten by the next
        // padding call.
        tempbuf[index++] = 0x00;
        tempbuf[index++] = 0x01;

        StringUtil.arrayFillWithBytes(tempbuf, index, psLength, (byte) paddingByte);
        index = (short) (index + psLength);

        tempbuf[index++] = 0x00;

        // Copies the 15-byte prefix first and patches its length bytes afterwards.
        StringUtil.byteArrayCopy(PKCS_1_DER_CODE, (short) 0, tempbuf, index, (short) 15);
        // adjust the DigestInfo lengths to the hash length
        tempbuf[(short) (index + 1)] = (byte) (length + 13);
        // Example: a 20-byte hash sets the outer length to 20 + 13 = 33 (0x21) and the last prefix
        // byte to 0x14.
        tempbuf[(short) (index + 15 - 1)] = (byte) length;
        index = (short) (index + 15);

        // offset is masked with 0xFF so that a negative byte offset reads as 128 to 255.
        StringUtil.byteArrayCopy(buffer, (short) (offset & 0xFF), tempbuf, index, length);
        // Only the first keyLength bytes are meaningful; tempbuf holds 300.
        return tempbuf;
    }

    /**
     * SHA-256 version of computeRSASign, using the 19-byte DigestInfo prefix and a length
     * adjustment of 17.
     */
    private byte[] computeRSASha256Sign(byte[] buffer, byte offset, short length, int keyLength) {
        // Example: a 32-byte digest with a 256-byte key gives 256 − 32 − 19 − 3 = 202 padding
        // bytes, and 2 + 202 + 1 + 19 + 32 = 256.
        short psLength = (short) (keyLength - length - 19 - 3);//length is sha256 size

        final int paddingByte = 0xFF;
        short index = 0;
        tempbuf[index++] = 0x00;
        tempbuf[index++] = 0x01;
        StringUtil.arrayFillWithBytes(tempbuf, index, psLength, (byte) paddingByte);
        index = (short) (index + psLength);

        tempbuf[index++] = 0x00;
        // The 19-byte prefix comes from PKCS_1_DER_SHA256_CODE.
        StringUtil.byteArrayCopy(PKCS_1_DER_SHA256_CODE, (short) 0, tempbuf, index, (short) 19);//sha256 19
        // adjust the DigestInfo lengths to the hash length
        tempbuf[(short) (index + 1)] = (byte) (length + 17);
        // Example: a 32-byte digest sets the outer length to 49 (0x31) and the final prefix byte
        // to 0x20.
        tempbuf[(short) (index + 19 - 1)] = (byte) length;
        index = (short) (index + 19);

        StringUtil.byteArrayCopy(buffer, (short) (offset & 0xFF), tempbuf, index, length);
        // Returns the shared buffer, as computeRSASign does.
        return tempbuf;
    }

    /**
     * Sends a CC data TLV and a CD signature TLV to 80 49 with P1 = 1 + hashType, in chained
     * blocks. It returns true only if every block gets 90 00. No container is selected and no PIN
     * is verified here.
     */
    public boolean verifySignedData(String containername, byte[] inData, byte[] signedData, int hashType) {
        byte[] apduBuffer = this.apduBuffer;
        byte[] tempBuffer = new byte[3000];
        short off = 0;
        // Overwritten by each block's status, so only the last check counts at the end.
        boolean ret = true;

        // Data TLV first, then the signature TLV, both with lengths from TLVTools.setLength.
        tempBuffer[off++] = (byte) 0xCC;
        off = TLVTools.setLength(tempBuffer, off, (short) inData.length);
        StringUtil.byteArrayCopy(inData, (short) 0, tempBuffer, off, (short) inData.length);
        off += (short) inData.length;
        // Signature TLV under tag CD.
        tempBuffer[off++] = (byte) 0xCD;
        off = TLVTools.setLength(tempBuffer, off, (short) signedData.length);
        StringUtil.byteArrayCopy(signedData, (short) 0, tempBuffer, off, (short) signedData.length);
        off += (short) signedData.length;
        short apduOff = 0;
        byte index = 0;
        apduBuffer[0] = (byte) 0x80;
        apduBuffer[1] = 0x49;
        // P1 follows signData's numbering. Example: hashType 1 gives P1 02.
        apduBuffer[2] = (byte) (1 + hashType);
        short mustSent = 0;
        // Same block numbering as transmitInCase4, but every block must return exactly 90 00; 61
        // xx is treated as a failure.
        while (true) {
            if (off - apduOff >= 255) {
                apduBuffer[3] = index;
                apduBuffer[4] = (byte) (255 & 0xFF);
                StringUtil.byteArrayCopy(tempBuffer, apduOff, apduBuffer, (short) 5, (short) 255);
                mustSent = (short) (5 + 255);
                apduOff += 255;
            } else {
                // The last block carries 0x80 | index.
                apduBuffer[3] = (byte) (0x80 | index);
                apduBuffer[4] = (byte) ((off - apduOff) & 0xFF); // be setted lc
                StringUtil.byteArrayCopy(tempBuffer, apduOff, apduBuffer, (short) 5, (short) (off - apduOff));
                mustSent = (short) (5 + (off - apduOff));
                apduOff = off;
            }
            try {
                // Only the status word is checked; any data in the reply is ignored.
                ret = StringUtil.checkSWofResp(bleProvider.transmitAPDU(apduBuffer, (short) 0, mustSent), (byte) 0x90, (byte) 0x00);

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // The first failing block ends verification as false.
            if (!ret) {
                return ret;
            } else
                index++;
            // True once the final block has been acknowledged.
            if (apduOff >= off) {
                ret = true;
                return ret;
            }
        }
    }

    /**
     * @param containername 容器名称
     * @param inData        hash摘要数据
     * @param signedData    签名数据
     * @param hashType      哈希算法类型
     * @return true:验证成功 false:验证失败
     */
    public boolean verifySignedDataWithHash(String containername, byte[] inData, byte[] signedData, int hashType) {
        // Verification over a digest. For hashType 0 or 1, the digest is padded locally into a
        // 256-byte PKCS#1 block, and P1 is always 0.
        byte[] apduBuffer = this.apduBuffer;
        byte[] tempBuffer = new byte[3000];
        short off = 0;
        boolean ret = true;
        byte[] paddingbuf = null;
        // Padding matches signDataWithHash, so a signature made there verifies here.
        if (hashType == 0) {
            paddingbuf = this.computeRSASign(inData, (byte) 0, (short) inData.length, 2048 / 8);
            tempBuffer[off++] = (byte) 0xCC;
            tempBuffer[off++] = (byte) 0x82;
            tempBuffer[off++] = (byte) 0x01;
            tempBuffer[off++] = (byte) 0x00;
            StringUtil.byteArrayCopy(paddingbuf, (short) 0, tempBuffer, off, (short) 256);
            off += (short) 256;
        } else if (hashType == 1) {
            paddingbuf = this.computeRSASha256Sign(inData, (byte) 0, (short) inData.length, 2048 / 8);
            tempBuffer[off++] = (byte) 0xCC;
            tempBuffer[off++] = (byte) 0x82;
            tempBuffer[off++] = (byte) 0x01;
            tempBuffer[off++] = (byte) 0x00;
            StringUtil.byteArrayCopy(paddingbuf, (short) 0, tempBuffer, off, (short) 256);
            off += (short) 256;
        } else {
            tempBuffer[off++] = (byte) 0xCC;
            off = TLVTools.setLength(tempBuffer, off, (short) inData.length);
            StringUtil.byteArrayCopy(inData, (short) 0, tempBuffer, off, (short) inData.length);
            off += (short) inData.length;
        }

        // The signature TLV follows the padded block or the raw digest.
        tempBuffer[off++] = (byte) 0xCD;
        off = TLVTools.setLength(tempBuffer, off, (short) signedData.length);
        StringUtil.byteArrayCopy(signedData, (short) 0, tempBuffer, off, (short) signedData.length);
        off += (short) signedData.length;
        short apduOff = 0;
        byte index = 0;
        apduBuffer[0] = (byte) 0x80;
        apduBuffer[1] = 0x49;
        // P1 is fixed at 0, unlike verifySignedData, which sends 1 + hashType.
        apduBuffer[2] = (byte) 0x00;
        short mustSent = 0;
        // Same chained send; only 90 00 on every block returns true.
        while (true) {
            if (off - apduOff >= 255) {
                apduBuffer[3] = index;
                apduBuffer[4] = (byte) (255 & 0xFF);
                StringUtil.byteArrayCopy(tempBuffer, apduOff, apduBuffer, (short) 5, (short) 255);
                mustSent = (short) (5 + 255);
                apduOff += 255;
            } else {
                apduBuffer[3] = (byte) (0x80 | index);
                apduBuffer[4] = (byte) ((off - apduOff) & 0xFF); // be setted lc
                StringUtil.byteArrayCopy(tempBuffer, apduOff, apduBuffer, (short) 5, (short) (off - apduOff));
                mustSent = (short) (5 + (off - apduOff));
                apduOff = off;
            }
            try {
                ret = StringUtil.checkSWofResp(bleProvider.transmitAPDU(apduBuffer, (short) 0, mustSent), (byte) 0x90, (byte) 0x00);

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if (!ret) {
                return ret;
            } else
                index++;
            if (apduOff >= off) {
                ret = true;
                return ret;
            }
        }
    }

    /**
     * 透传APDU命令，返回字节数组，需要自行判断SW
     *
     * @param cmd
     * @return
     * @throws Exception
     */
    public byte[] transiveAPDU(byte[] cmd) throws Exception {
        // Sends cmd whole through the singleton; the caller checks the status word.
        return bleProvider.transmitAPDU(cmd, (short) 0, (short) cmd.length);
    }
}
