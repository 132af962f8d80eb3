/*
 * Static helpers shared across the dialer, covering file copying, normalizing dialled numbers
 * against a reference number's country code, duration text, ids and random bytes, local IPv4
 * lookup, connectivity checks, hex decoding, update checks against SIPProvider's STUN info, and
 * joining names. Most methods are self-contained, but a few fields hold shared state. The unique
 * id is cached in a static field that is only touched under the class lock. localIp is overwritten
 * by every getLocalIpAddress call. All random output flows through randomBelow or randomInt, which
 * draw from one shared SecureRandom.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.UUID;

public final class DialerUtil {

    /**
     * One generator backs randomInt, randomBelow, fillRandomBytes and randomBytes.
     */
    private static final SecureRandom secureRandom = new SecureRandom();
    /**
     * Filled on the first getUniqueId call and then reused; it is read and written only inside
     * that method's synchronized block.
     */
    private static String uniqueId = null;
    /**
     * Reset to loopback at the start of each getLocalIpAddress call, then set to the first
     * non-loopback IPv4 address found.
     */
    public static String localIp = "127.0.0.1";

    static {
        Build.MODEL.toLowerCase().contains("gt-i9003");
    }


    /**
     * Copies a directory tree depth-first, creating each target directory as needed and throwing
     * IOException if one cannot be made. A single file is streamed in 1024-byte chunks, and an
     * existing target file is overwritten because FileOutputStream truncates it.
     */
    public static void copyFileOrDirectory(File source, File target) throws IOException {
        if (source.isDirectory()) {
            if (!target.exists() && !target.mkdirs()) {
                throw new IOException("Cannot create dir "
                        + target.getAbsolutePath());
            }
            for (String name : source.list()) {
                copyFileOrDirectory(new File(source, name), new File(target, name));
            }
            return;
        }

        // Creating the parent lets a lone file be copied to a path whose folders do not exist yet.
        File parentFile = target.getParentFile();
        if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
            throw new IOException("Cannot create dir "
                    + parentFile.getAbsolutePath());
        }
        try (FileInputStream fileInputStream = new FileInputStream(source);
             FileOutputStream fileOutputStream = new FileOutputStream(target)) {
            byte[] buffer = new byte[1024];
            while (true) {
                int read = fileInputStream.read(buffer);
                // A negative count marks end of stream; returning from inside the
                // try-with-resources closes both streams.
                if (read <= 0) {
                    return;
                }
                fileOutputStream.write(buffer, 0, read);
            }
        }
    }

    /**
     * Names the file with a GMT timestamp prefix of the form JPEG_yyyyMMdd_HHmmss_. createTempFile
     * adds random characters, so two calls in the same second still get different names.
     */
    public static File createImageFile() throws IOException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String prefix = "JPEG_" + simpleDateFormat.format(new Date()) + "_";
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_PICTURES);
        // mkdir creates only the final folder level.
        if (!externalStoragePublicDirectory.exists())
            externalStoragePublicDirectory.mkdir();

        return File.createTempFile(prefix, ".jpg", externalStoragePublicDirectory);
    }

    /**
     * Produces international digits with no plus sign. A leading + is dropped, a 00 prefix is
     * stripped, and a single leading 0 is replaced by the country code of referenceNumber.
     * Example: with reference +441234567890 the code is 44, so 07700900123 becomes 447700900123.
     * Numbers with no leading 0 or 00 pass through unchanged.
     */
    public static String normalizeNumber(String number, String referenceNumber) {
        Log.i("MobileDialer", "Number to call: " + number);
        if (number.startsWith("+")) {
            Log.i("MobileDialer", "Number to call starts with: +");
            number = number.substring(1);
        }
        if (number.startsWith("00")) {
            Log.i("MobileDialer", "Number to call starts with: 00");
            number = number.substring(2);
        } else if (number.startsWith("0")) {
            String countryCode = "";
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            try {
                if (!referenceNumber.startsWith("+")) {
                    referenceNumber = "+" + referenceNumber;
                }
                // An empty default region works here because the reference now always starts with
                // +. If parsing still fails, countryCode stays empty and only the leading 0 is
                // removed.
                countryCode = "" + phoneNumberUtil.parse(referenceNumber, "").getCountryCode();
            } catch (NumberParseException e) {
                Log.e("MobileDialer", "NumberParseException was thrown: " + e.toString());
            }
            Log.i("MobileDialer", "Number to call starts with: 0 appending country code: " +
                    countryCode);
            number = countryCode + number.substring(1);
        }
        return number;
    }

    public static void hexDump(int length, byte[] bytes) {
        for (int index = 0; index < length; index++) {
            String.format("%02x", bytes[index]);
        }
    }

    /**
     * Lays out seconds as Duration: [Nh:][MMm:]SSs, padding minutes and seconds to two digits but
     * not hours. Example: 3725 gives Duration: 1h:02m:05s. Both comparisons are strict, so exactly
     * 3600 gives Duration: 60m:00s and exactly 60 gives Duration: 60s.
     */
    public static StringBuilder formatDurationSeconds(long secondsLong) {
        StringBuilder stringBuilder = new StringBuilder("Duration: ");
        if (secondsLong > 3600) {
            stringBuilder.append(secondsLong / 3600);
            stringBuilder.append("h:");
            secondsLong %= 3600;
        }
        if (secondsLong > 60) {
            long minutes = secondsLong / 60;
            if (minutes < 10)
                stringBuilder.append('0');

            stringBuilder.append(minutes);
            stringBuilder.append("m:");
            // get leftover
            secondsLong %= 60;
        }
        if (secondsLong < 10)
            stringBuilder.append('0');

        stringBuilder.append(secondsLong);
        stringBuilder.append('s');
        return stringBuilder;
    }

    /**
     * Scales the input by 60/rate, divides by 1000 to get seconds, then formats like
     * formatDurationSeconds. A rate of zero or below falls back to 60, a factor of 1, so 125000
     * becomes 125 seconds, Duration: 02m:05s. With rate 30 the same input doubles to 250 seconds,
     * Duration: 04m:10s.
     */
    public static StringBuilder formatDurationFromBytes(int rate, long secondsLong) {
        double d = rate > 0 ? rate : 60;
        double value = secondsLong;
        d = 60.0d / d;
        // The cast truncates before the integer division by 1000, which truncates again.
        secondsLong = (long) (d * value);
        StringBuilder stringBuilder = new StringBuilder("Duration: ");
        secondsLong /= 1000;
        if (secondsLong > 3600) {
            stringBuilder.append(secondsLong / 3600);
            stringBuilder.append("h:");
            secondsLong %= 3600;
        }
        if (secondsLong > 60) {
            long minutes = secondsLong / 60;
            if (minutes < 10)
                stringBuilder.append('0');

            stringBuilder.append(minutes);
            stringBuilder.append("m:");
            // Get leftover
            secondsLong %= 60;
        }
        if (secondsLong < 10)
            stringBuilder.append('0');

        stringBuilder.append(secondsLong);
        stringBuilder.append('s');
        return stringBuilder;
    }

    /**
     * The first call loads the id from the PREF_UNIQUE_ID preferences. If it is absent or empty, a
     * random UUID is hashed with StringHasher and stored. The class lock stops two concurrent
     * first calls from creating different ids. apply saves asynchronously, so later calls rely on
     * the cached field.
     */
    public static String getUniqueId(Context context) {
        String result;
        synchronized (DialerUtil.class) {
            if (uniqueId == null) {
                SharedPreferences preferences = context.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
                uniqueId = preferences.getString("PREF_UNIQUE_ID", null);
                if (TextUtils.isEmpty(uniqueId)) {
                    uniqueId = StringHasher.hash(UUID.randomUUID().toString());
                    preferences.edit().putString("PREF_UNIQUE_ID", uniqueId).apply();
                }
            }
            result = uniqueId;
        }
        return result;
    }

    /**
     * Reads the int highest byte first, so 0xC0A80001 gives 192.168.0.1. Masking with 0xFF removes
     * the sign bits that the arithmetic shift carries in.
     */
    public static String intToIpAddress(int ip) {
        StringBuilder stringBuilder = new StringBuilder(15);
        stringBuilder.append((ip >> 24) & 0xFF).append('.').append((ip >> 16) & 0xFF).append('.')
                .append((ip >> 8) & 0xFF).append('.').append(ip & 0xFF);
        return stringBuilder.toString();
    }

    /**
     * Scans every interface's addresses in the order the platform lists them. It returns the first
     * address that is neither loopback nor IPv6 and stores it in localIp. If none is found or any
     * exception is thrown, it returns 127.0.0.1.
     */
    public static String getLocalIpAddress() {
        localIp = "127.0.0.1";
        try {
            Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                Enumeration inetAddresses = ((NetworkInterface) networkInterfaces.nextElement())
                        .getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = (InetAddress) inetAddresses.nextElement();
                    Log.i("getLocalIpAddress()", "ip1--:" + inetAddress);
                    Log.i("getLocalIpAddress()", "ip2--:" + inetAddress.getHostAddress());
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                         localIp = inetAddress.getHostAddress();
                        Log.i("getLocalIpAddress()", "ip---::" + inetAddress.getHostAddress());
                        return localIp;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("IP Address", e.toString());
        }
        return "127.0.0.1";
    }

    /**
     * Returns the index just past the written bytes, so calls can be chained to fill consecutive
     * regions. randomBelow(256) gives 0 to 255, which the byte cast maps to -128 to 127.
     */
    public static int fillRandomBytes(byte[] buffer, int offset, int count) {
        for (int index = 0; index < count; index++) {
            buffer[offset + index] = (byte) randomBelow(256);
        }
        return offset + count;
    }

    /**
     * Uses the same byte source as fillRandomBytes, written into a new array of length count.
     */
    public static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        for (int index = 0; index < count; index++) {
            bytes[index] = (byte) randomBelow(256);
        }
        return bytes;
    }

    /**
     * The stored value is the package name's String.hashCode, so it is the same on every call for
     * a given package. commit writes synchronously before returning.
     */
    public static long storePackageChecksum(Context context) {
        long hashCode = context.getPackageName().hashCode();
        context.getSharedPreferences("MobileDialer", 0).edit().putLong("resource_checksum",
                hashCode).commit();
        return hashCode;
    }

    /**
     * Tries Wi-Fi, then mobile, then the active network, and returns true at the first one that is
     * connected. Each null check covers a device without that network type.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService
                (Context.CONNECTIVITY_SERVICE));

        // If wifi is available
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected())
            return true;

        // If mobile is available
        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null && networkInfo.isConnected())
            return true;

        // Return whether there is internet connection
        networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Decodes pairs of hex digits, high nibble first, so a1ff gives 0xA1 then 0xFF. Expects an
     * even number of digits.
     */
    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[(hex.length() / 2)];
        for (int i = 0; i < hex.length(); i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit
                    (hex.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * Compares the first three dot-separated parts of AppInfo.versionName with those of the STUN
     * info's dialerVersion. It returns false when the version or update URL is absent, when all
     * three parts match, or when a part is missing or not numeric. Example: split parts 1.4.9
     * against 1.10.0 stop at the second part, 4 against 10, and return true.
     */
    public static boolean isUpdateAvailable() {
        // No url for update available
        if (SIPProvider.getStunInfo().dialerVersion == null || SIPProvider.getStunInfo().dialerVersion.length == 0 ||
                SIPProvider.getStunInfo().autoUpdateUrl == null)
            return false;

        final String[] versionSplit = AppInfo.versionName.split("\\.");
        final String[] dialerVersionSplit = SIPProvider.getStunInfo().dialerVersion.toString().split("\\.");
        // Compare major, minor and patch parts
        for (int i = 0; i < 3; i++) {
            try {
                int appVer = Integer.parseInt(versionSplit[i]);
                int autoVer = Integer.parseInt(dialerVersionSplit[i]);
                if (appVer == autoVer)
                    continue;

                // Parts are compared as integers, so 10 ranks above 9. The first differing part
                // decides, and since they differ here this is true only when the app's part is
                // lower.
                return appVer <= autoVer;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }

    /**
     * Places ; between items with none trailing, so {a, b} gives a;b and an empty array gives an
     * empty string.
     */
    public static final String joinWithSemicolon(String[] names) {
        final StringBuilder joined = new StringBuilder();
        for (int i = 0; i < names.length - 1; i++) {
            joined.append(names[i]).append(";");
        }
        if (names.length > 0) {
            joined.append(names[names.length - 1]);
        }
        return joined.toString();
    }

    /**
     * Each entry is looked up by its digits only, so +1 (555) 010 is searched as 1555010. When no
     * contact matches, the raw entry is used. Results are quoted and comma-separated, so {x, y}
     * gives 'x', 'y'.
     */
    public static final String joinNamesForNumbers(DialerService service, String[] names) {
        final StringBuilder namesWithComma = new StringBuilder();
        for (int i = 0; i < names.length - 1; i++) {
            String name = ContactUtils.getContactName(service, names[i].replaceAll("\\D", ""));
            if (name == null) {
                name = names[i];
            }
            Log.d("joinNamesForNumbers", names[i] + " : " + name);
            namesWithComma.append("'").append(name).append("'").append(", ");
        }
        if (names.length > 0) {
            String name = ContactUtils.getContactName(service, names[names.length - 1].replaceAll("\\D", ""));
            if (name == null) {
                name = names[names.length - 1];
            }
            Log.d("joinNamesForNumbers", names[names.length - 1] + " : " + name);
            namesWithComma.append("'").append(name).append("'");
        }
        return namesWithComma.toString();
    }

    // Randomization
    public static int randomInt() {
        // nextDouble lies in [0, 1), so the result runs from 0 to Integer.MAX_VALUE - 1 and is
        // never negative.
        return (int) (secureRandom.nextDouble() * Integer.MAX_VALUE);
    }

    /**
     * Gives 0 to max - 1 for a positive max; a max of 0 always gives 0.
     */
    public static int randomBelow(int max) {
        double rand = secureRandom.nextDouble();
        return (int) (rand * max);
    }

    /**
     * Loops because one read may return fewer bytes than asked. The result is the number of bytes
     * stored, which is below length only when the stream ends first.
     */
    public static int readFully(InputStream inputStream, byte[] buffer, int length) throws IOException {
        int accumulator = 0;
        while (accumulator < length) {
            int read = inputStream.read(buffer, accumulator, length - accumulator);
            if (read < 0)
                break;

            accumulator += read;
            Log.i("SSH", "crl: " + accumulator);
        }
        return accumulator;
    }

    /**
     * Makes a single read, so at most buffer.length bytes come back. -1 means the file could not
     * be opened or read, or that the file is empty.
     */
    public static int readInternalFile(DialerService service, String fileName, byte[] buffer) {
        try {
            FileInputStream inputStream = service.openFileInput(fileName);
            int read = inputStream.read(buffer);
            inputStream.close();
            return read;
        } catch (Exception e) {
            return -1;
        }
    }

}
