/*
 * Asks a remote licence service whether playback may proceed. sendLicenseRequest builds app
 * metadata as JSON, encrypts it via encrypt, posts the Base64 result over HTTPS and parses the
 * JSON reply into a status code plus the shared static fields isWatermarkNeeded and
 * playbackDurationLimit. encrypt takes its AES key and IV from generateKeyAndIV, using a fixed
 * password and a random salt that travels in the message header.
 */
package es.telvator.unity.android.utilities;

import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseRequest
{
    /**
     * Set false before each reply is parsed, then true if the reply has any watermark key.
     */
    public static boolean isWatermarkNeeded;
    /**
     * Not reset per request, so a reply without durationLimit keeps the earlier value.
     */
    public static int playbackDurationLimit = -1; // Duration limit of the playback (default: -1)

    /**
     * Returns -1 if play is allowed or the status is above 500, the reply's errorCode on a
     * refusing 200, Integer.MAX_VALUE for other statuses, and -2 on I/O failure; unparsable JSON
     * or a missing shouldPlay throws JSONException.
     */
    public static int sendLicenseRequest(String licenseKey, String domain, String SDKVersion) throws JSONException
    {
        // Lets the blocking network calls below run on this thread, even the main one, without a
        // StrictMode violation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        JSONObject JSONMetaData = getJSONObject(licenseKey, domain, SDKVersion);
        // Outside the try, so an encryption failure throws RuntimeException instead of returning
        // -2.
        String JSONMetaDataEncrypted = encrypt(JSONMetaData.toString());

        try
        {
            URL url = new URL("https://licenses.vendor.example/licensecheck");
            HttpsURLConnection httpcon = (HttpsURLConnection) url.openConnection();
            Log.i("TELVATOR", "TELVATOR - INFO: License requires connect");

            httpcon.setRequestMethod("POST");
            httpcon.setRequestProperty("User-Agent", "Mozilla/5.0");
            httpcon.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

            httpcon.setDoOutput(true);
            try (DataOutputStream wr = new DataOutputStream(httpcon.getOutputStream()))
            {
                wr.writeBytes(JSONMetaDataEncrypted);
                wr.flush();
            }

            Log.i("TELVATOR", "TELVATOR - INFO: Reading license response");
            int status = httpcon.getResponseCode();
            httpcon.getResponseMessage();

            //Gets output message
            StringBuilder response = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(httpcon.getInputStream(), "utf-8")))
            {
                String responseLine;
                while ((responseLine = br.readLine()) != null)
                {
                    response.append(responseLine.trim());
                }
            }

            isWatermarkNeeded = false;
            JSONObject JSONObjectResponse = new JSONObject(String.valueOf(response));
            String shouldPlay = JSONObjectResponse.getString("shouldPlay");

            if (JSONObjectResponse.has("watermark"))
            {
                isWatermarkNeeded = true;
                Log.i("TELVATOR", "TELVATOR - INFO: License requires watermark");
            }
            if (JSONObjectResponse.has("durationLimit"))
            {
                playbackDurationLimit = JSONObjectResponse.getInt("durationLimit");
                Log.i("TELVATOR", "TELVATOR - INFO: License requires duration limit");
            }

            // Status is checked only after parsing, so the watermark and limit fields update even
            // when play is refused.
            if (status == HttpsURLConnection.HTTP_OK)
            {
                boolean canPlay = Boolean.parseBoolean(shouldPlay);
                if (canPlay)
                {
                    return -1;
                }
                else
                {
                    return Integer.parseInt(JSONObjectResponse.getString("errorCode"));
                }
            }
            else if(status > 500)
            {
                // Status 500 itself is not above 500 and returns Integer.MAX_VALUE.
                return -1;
            }
            else
            {
                return Integer.MAX_VALUE;
            }
        }
        catch (IOException e)
        {
            Log.e("TELVATOR", "TELVATOR - ERROR: License Request exception with message: " + e.getMessage());
            return -2;
        }
    }

    private static JSONObject getJSONObject(String licenseKey, String domain, String SDKVersion) throws JSONException
    {
        JSONObject JSONMetaData = new JSONObject();
        JSONMetaData.put("licenseKey", licenseKey);
        JSONMetaData.put("agentBrowser", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.5563.116 Mobile Safari/537.36");
        JSONMetaData.put("appDomain", domain);
        JSONMetaData.put("sdkVersion", SDKVersion);
        JSONMetaData.put("platform", "android");
        JSONMetaData.put("numberOfPlayers", "1");

        return JSONMetaData;
    }

    private static String encrypt(String JSONMetadata)
    {
        String base64Data;

        try
        {
            // A fresh salt per call gives a different key, IV and ciphertext each time.
            SecureRandom random = new SecureRandom();
            byte[] raw2 = new byte[8];
            random.nextBytes(raw2);

            String key = "ENCRYPTION_PASSWORD_PLACEHOLDER";
            // Derives a 32-byte AES-256 key and a 16-byte CBC IV with single MD5 rounds.
            byte[][] keyAndIV = generateKeyAndIV(32, 16, 1, raw2, key.getBytes(StandardCharsets.UTF_8), MessageDigest.getInstance("MD5"));

            SecretKeySpec secretKeySpec = new SecretKeySpec(keyAndIV[0], "AES");
            IvParameterSpec iv = new IvParameterSpec(keyAndIV[1]);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", BouncyCastleProvider.PROVIDER_NAME);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);

            byte[] encryptedData = cipher.doFinal(JSONMetadata.getBytes(StandardCharsets.UTF_8));

            // Layout: ASCII Salted__, 8 salt bytes, ciphertext; e.g. 100 JSON bytes pad to 112,
            // making 128 raw bytes and 172 Base64 characters.
            byte[] rawData = new byte[encryptedData.length + 16];
            System.arraycopy("Salted__".getBytes(StandardCharsets.UTF_8), 0, rawData, 0, 8);
            System.arraycopy(raw2, 0, rawData, 8, 8);
            System.arraycopy(encryptedData, 0, rawData, 16, encryptedData.length);

            base64Data = Base64.getEncoder().encodeToString(rawData);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        return base64Data;
    }

    /**
     * Chains digest blocks, each over the previous block, the password and 8 salt bytes, until
     * keyLength+ivLength bytes exist, then splits off key and IV.
     */
    private static byte[][] generateKeyAndIV(int keyLength, int ivLength, int iterations, byte[] salt, byte[] password, MessageDigest md)
    {
        int digestLength = md.getDigestLength();
        // Rounds up to whole digests: MD5 is 16 bytes, so (32+16+15)/16*16 = 48, three blocks.
        int requiredLength = (keyLength + ivLength + digestLength - 1) / digestLength * digestLength;
        byte[] generatedData = new byte[requiredLength];
        int generatedLength = 0;

        try
        {
            md.reset();

            while (generatedLength < keyLength + ivLength)
            {
                // Second and later blocks start with the previous one: D2 = MD5(D1 || password ||
                // salt).
                if (generatedLength > 0)
                    md.update(generatedData, generatedLength - digestLength, digestLength);

                md.update(password);

                // A non-null salt needs at least 8 bytes; only the first 8 are used.
                if (salt != null)
                    md.update(salt, 0, 8);

                md.digest(generatedData, generatedLength, digestLength);

                for (int i = 1; i < iterations; i++)
                {
                    md.update(generatedData, generatedLength, digestLength);
                    md.digest(generatedData, generatedLength, digestLength);
                }

                generatedLength += digestLength;
            }

            byte[][] result = new byte[2][];
            result[0] = Arrays.copyOfRange(generatedData, 0, keyLength);

            if (ivLength > 0)
                result[1] = Arrays.copyOfRange(generatedData, keyLength, keyLength + ivLength);

            return result;
        }
        catch (DigestException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            // Runs after the key and IV were copied out, clearing derived bytes on success or
            // failure.
            Arrays.fill(generatedData, (byte) 0);
        }
    }
}
