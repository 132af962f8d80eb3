/*
 * Stores profile pictures under an app-named media folder in external storage and exchanges them
 * with a server through multipart HTTP POSTs. Reading a picture decodes it with subsampling,
 * scales it to a bounding square, and falls back to the contact photo. An upload shrinks the
 * chosen picture into temp.jpg, then a background task checksums it, asks the server for a nonce
 * and, depending on the reply's status, sends either the file or only its checksum. A download
 * asks for a nonce the same way and writes the reply body to a file unless it is a status line.
 * Both tasks use the outer instance's context, broadcast manager and temp file.
 */
package app.groupmembers;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import com.elvalio.itelmobiledialer.ims.IMSPeopleSelectionActivity;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.DialerUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

public final class ProfileImageManager {
    /**
     * Set by the constructor and used for toasts, the upload progress dialog, shared preferences
     * and media paths.
     */
    private Context context;
    /**
     * Used only by the download task to announce that a user's picture changed.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds <external storage>/<app_name>/media/<fileName>.jpg, creating the folders on demand. A
     * null fileName selects OwnPropic.jpg, the user's own picture. For example, fileName "user1"
     * gives .../media/user1.jpg. Returns null when the media path cannot be used as a directory.
     * The returned file is not checked for existence.
     */
    public static File getMediaFile(Context context, String fileName) {
        String str;

        String parentName = context.getResources().getString(R.string.app_name);
        if( parentName == null )
            parentName = "ItelMobileDialer";
        parentName += File.separator + "media";

        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), parentName);

        if ( !mediaStorageDir.exists() )
        {
            // The result of mkdirs is not read. The isDirectory check below decides whether a path
            // is returned.
            mediaStorageDir.mkdirs();
        }

        String mediaName;
        File pictureFile = null;

        if ( mediaStorageDir.isDirectory() )
        {
            if( fileName == null )
                mediaName = "OwnPropic.jpg";
            else {
                str = fileName;
                mediaName = str + ".jpg";
            }
            pictureFile = new File(mediaStorageDir,mediaName);
        }

        return pictureFile;
    }


    /**
     * The height and width arguments are passed to decodeSampledBitmap in its (width, height)
     * order. The picture is then scaled so its longer side equals the larger of the two. When the
     * media file is missing or fails to decode, the contact photo for the same username is
     * returned instead.
     */
    public static Bitmap loadProfileBitmap(int height, int width, Context context, String username) {
        File imageFile = getMediaFile(context, username);
        Bitmap bmp = null;

        if( imageFile != null && imageFile.exists() ) {
            bmp = decodeSampledBitmap(imageFile.getAbsolutePath(), width, height);

            if( bmp != null )
                bmp = scaleBitmap(bmp, height, width);
        }

        if( bmp == null ) {
            bmp = ContactUtils.getContactPhoto(context, username);
        }

        return bmp;
    }


    /**
     * Does nothing for a null or empty URL. The picture at picPath is decoded with subsampling
     * toward 200x200, not resized exactly, and is rewritten as JPEG at quality 100 before the
     * background upload starts. Each failure before the task starts shows the "uploading failed"
     * toast and returns.
     */
    public final void uploadProfilePic(String uploadUrl, ImageView imageView, String userName, String md5, String picPath) {

        if( uploadUrl == null || uploadUrl.length() == 0 )
            return;

        // Every call uses the same temp.jpg path in the root of external storage, so the file
        // holds the most recently prepared picture.
        tempFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        String fileLocation = tempFile.getAbsolutePath();

        Bitmap resizeBmp = decodeSampledBitmap(picPath, 200, 200);
        // A file that does not decode as an image cannot be uploaded.
        if (resizeBmp == null) {
            Toast.makeText(context, com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R.string.uploading_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(new File(fileLocation));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R.string.uploading_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // The compressed JPEG, not the original file, is what gets checksummed and uploaded. A
        // failure to close is only logged, and the upload still goes ahead.
        resizeBmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        try {
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The order here must match the indices read in ImageUploadTask.doInBackground: URL, user,
        // md5 and file path.
        String[] args = new String[4];
        args[0] = uploadUrl;
        args[1] = userName;
        args[2] = md5;
        args[3] = tempFile.getAbsolutePath();

        // Runs on the calling thread, which must be the UI thread, because onPreExecute shows the
        // progress dialog.
        new ImageUploadTask(imageView).execute(args);
    }

    /**
     * Keeps the aspect ratio and sets the longer side to max(h, w), which can enlarge small
     * images. For example, a 400x300 bitmap with h=100, w=80 gives a target of 100, so the result
     * is 100 by 300*100/400 = 75. A square bitmap takes the else branch. Integer division
     * truncates the shorter side. The false flag turns off filtering.
     */
    public static Bitmap scaleBitmap(Bitmap expectedBitmap, int h, int w) {
        if(  expectedBitmap == null ) return null;

        Bitmap resizeBitmap;
        int defaultWidth = (w);

        if (h > w)
            defaultWidth = (h);

        int bWidth = expectedBitmap.getWidth();
        int bHeight = expectedBitmap.getHeight();

        int dHeight, dWidth;

        if( bWidth > bHeight )
        {
            dWidth = defaultWidth;
            dHeight = bHeight*defaultWidth/bWidth;
        }
        else {
            dHeight = defaultWidth;
            dWidth = bWidth*defaultWidth/bHeight;
        }

        resizeBitmap = Bitmap.createScaledBitmap(expectedBitmap, dWidth, dHeight, false);

        return resizeBitmap;
    }


    /**
     * Decodes in two passes. The first pass reads only the dimensions, and the second decodes
     * pixels at a reduced sample size. Returns null when the file cannot be decoded, and the
     * upload relies on that.
     */
    public static Bitmap decodeSampledBitmap(String file, int width, int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call fills outWidth and outHeight and returns no
        // bitmap.
        BitmapFactory.decodeFile(file, options);

        int h = options.outHeight;
        int w = options.outWidth;

        int inSampleSize = 1;

        if (h > height || w > width) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) h / (float) height);
            final int widthRatio = Math.round((float) w / (float) width);

            // Choose the smallest ratio as inSampleSize value, this will guarantee a final image
            // with both dimensions larger than or equal to the requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            // This offers some additional logic in case the image has a strange aspect ratio. For
            // example, a panorama may have a much larger width than height. In these cases the total
            // pixels might still end up being too large to fit into memory, so this option ensures we
            // don't choose a sampleSize that is less than desired.
            final float totalPixels = w * h;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = width * height * 2;

            // Worked case: a 4000x500 image with a 200x200 request gives height ratio round(2.5)=3
            // and width ratio 20, so the size starts at 3. With 2,000,000 pixels against a cap of
            // 80,000, the size rises through 4 (125,000) to 5, where 80,000 no longer exceeds the
            // cap.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        // Images already within the request keep a sample size of 1 and decode at full size.
        options.inSampleSize = inSampleSize;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file, options);

    }


    /**
     * Does nothing for a null or empty URL. The task constructor creates expectedFile right away
     * on the calling thread, before any network work. A null targetUser leaves out the
     * targetUsername field of the request.
     */
    public final void downloadProfilePic(File expectedFile, String serverUrl, String username, String md5, String targetUser) {

        if( serverUrl == null || serverUrl.length() == 0 )
            return;

        String[] args = new String[4];
        args[0] = serverUrl;
        args[1] = username;
        args[2] = md5;
        args[3] = targetUser;

        new ImageDownloadTask(expectedFile).execute(args);
    }


    /**
     * Reads the whole file into memory in 1 KiB chunks. A missing file throws from the stream
     * constructor. A read error partway through is only logged, and the bytes read so far are
     * returned.
     */
    public static byte[] readFileBytes(String filename) throws IOException {

        File file = new File(filename);
        FileInputStream fileInputStream = new FileInputStream(file);

        ByteArrayOutputStream byteBuff = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buff = new byte[bufferSize];

        try {
            for (int len; (len = fileInputStream.read(buff)) != -1;)
                byteBuff.write(buff, 0, len);
        }
        catch (IOException e) {
            Log.d("error", "error");
        }
        finally {
            fileInputStream.close();
        }

        return byteBuff.toByteArray();
    }

    /**
     * Set by uploadProfilePic to the temp.jpg whose path becomes the upload task's file argument.
     */
    private File tempFile;
    /**
     * Holds the first two values of a getNonce reply, the status code and the nonce.
     */
    private static final class NonceResponse {
        public int statusCode;
        public String nonce;
    }

    /**
     * Sends requesttype getNonce with the username, plus the image checksum when one is given. The
     * values of the reply are taken by position, whatever their keys, so a reply like
     * "a=112,b=xyz" yields status 112 and nonce "xyz". A reply with only one pair makes parts[1]
     * throw, and that also reaches the caller.
     */
    private NonceResponse requestNonce(String serverUrl, String userName, String imageHash) {

        NonceResponse response = null;
        Log.d("ProfileImage", "**********Inside get nonce new************");
        HttpResponse httpResponse;

        try {
            // A new client is created for every request. Network and encoding exceptions are
            // logged and leave httpResponse null.
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(serverUrl);
            MultipartEntity multipartEntity = new MultipartEntity();
            multipartEntity.addPart("requesttype", new StringBody("getNonce"));
            multipartEntity.addPart("username", new StringBody(userName));
            // Uploads pass their checksum so the server can report whether it already holds that
            // image. Downloads pass null.
            if( imageHash!= null ) {
                multipartEntity.addPart("hash", new StringBody(imageHash));
            }

            httppost.setEntity(multipartEntity);

            httpResponse = httpclient.execute(httppost);

        } catch (Exception e) {
            Log.d("ProfileImage", "Exeption while http execute of get nonce"+e);
            e.printStackTrace();
            httpResponse = null;
        }

        String responseString;

        if( httpResponse == null || httpResponse.getEntity() == null )
        {
            Log.d("ProfileImage", "responseEntity is null");
        }
        else {
            try {
                responseString = EntityUtils.toString(httpResponse.getEntity());
                Log.d("ProfileImage", "Response before parsing "+ responseString.trim());
                String[] parts = parseServerResponse(responseString.trim());

                if( parts == null ) {
                    Log.d("ProfileImage", "Response can not be parsed properly");
                } else {
                    int statusCode = Integer.parseInt(parts[0]);

                    Log.d("ProfileImage", "Status code :" + statusCode + " Description :" + getResponseTypeName(statusCode));

                    String nonce = parts[1];
                    response = new NonceResponse();
                    response.nonce = nonce;
                    response.statusCode = statusCode;
                }

            } catch (ParseException | IOException e) {
                e.printStackTrace();
            }
        }

        // Null when the request fails or the body is missing or cannot be parsed. A parse failure
        // of the status code is not caught here.
        return response;

    }

    /**
     * Used only to label log lines. Codes without a case give null, which the log prints as
     * "null".
     */
    private static String getResponseTypeName(int type)
    {
        String typeName = null;
        switch (type) {
            case 115: {
                typeName = "RESPONSE_TYPE_PRO_PIC_NOT_YET_SET";
                break;
            }
            case 106: {
                typeName = "RESPONSE_TYPE_INVALID_NONCE";
                break;
            }
            case 109: {
                typeName = "RESPONSE_TYPE_INVALID_USER";
                break;
            }
            case 112: {
                typeName = "RESPONSE_TYPE_HASH_MATCH_NOT_FOUND";
                break;
            }
            case 101: {
                typeName = "RESPONSE_TYPE_INTERNAL_SERVER_ERROR";
                break;
            }
            case 110: {
                typeName = "RESPONSE_TYPE_NEW_NONCE_CREATED";
                break;
            }
            case 111: {
                typeName = "RESPONSE_TYPE_HASH_MATCH_FOUND";
                break;
            }
            case 108: {
                typeName = "RESPONSE_TYPE_INVALID_PASSWORD";
                break;
            }
            case 0: {
                typeName ="RESPONSE_TYPE_UPLOAD_SUCCESSFULL";
                break;
            }
            case 114: {
                typeName = "RESPONSE_TYPE_INVALID_PARAM";
                break;
            }
            case 113: {
                typeName = "RESPONSE_TYPE_INSUFFICIENT_PARAM";
                break;
            }
            default:
                break;
        }
        return typeName;
    }

    /**
     * The wrapper serves as the context for dialogs and toasts and as the source of the local
     * broadcast manager.
     */
    public ProfileImageManager(ContextWrapper contextWrapper) {
        context = contextWrapper;
        broadcastManager = LocalBroadcastManager.getInstance(contextWrapper);
    }

    /**
     * Splits on commas, then splits each segment on '=', keeping only the values in order and
     * dropping the keys. A segment without exactly one '=' makes the whole result null. An empty
     * string also gives null, since it splits into one segment with no '='. The download path
     * relies on this null to treat a reply as image data. Values are not trimmed individually.
     */
    private static String[] parseServerResponse(String string) {
        Log.d("ProfileImage", "Trying to parse server response");
        String[] parts = string.split(",");

        String[] arr = new String[parts.length];

        for( int i = 0; i < parts.length; i++) {
            String[] pair = parts[i].split("=");

            if( pair.length != 2 ) {
                return null;
            }
            Log.d("ProfileImage", parts[i].trim());
            arr[i] = pair[1];
        }

        return arr;
    }

    /**
     * Digests the UTF-8 bytes of nonce + userName + hash, where hash is the md5 argument the
     * caller supplied. The result is lowercase hex, two digits per byte.
     */
    private static String computeMd5(String nonce, String userName, String hash) {
        String unHashedString = nonce + userName + hash;

        Log.d("ProfileImage", "Computing md5");

        MessageDigest msgDgst = null;

        try {
            msgDgst = MessageDigest.getInstance("MD5");
            msgDgst.update(unHashedString.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte[] digested = msgDgst.digest();

        StringBuffer md5StrBuff = new StringBuffer();

        // Adding 0x100 before formatting forces three hex digits, and dropping the first keeps a
        // leading zero. For example, byte 0x0a becomes 0x10a, which is "10a" and then "0a".
        for( int i=0;i<digested.length;i++ )
            md5StrBuff.append( Integer.toString( (digested[i] & 0xff) + 0x100, 16).substring( 1 ) );

        return md5StrBuff.toString();
    }

    @SuppressLint("InlinedApi")
    private final class ImageUploadTask extends AsyncTask {
        public ProgressDialog progressDialog;
        public ImageView imageView;
        private String imageHash;
        private String filePath;

        ImageUploadTask(ImageView imageView) {
            this.imageView = imageView;
            // The dialog is built with the outer context, so that context has to be able to host a
            // dialog.
            progressDialog = new ProgressDialog(context, com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R.style.Dialog_No_Border);
            progressDialog.setMessage("Uploading File...");
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            String[] data = (String[]) params;
            String serverUrl = data[0];
            String username = data[1];
            String md5 = data[2];
            // The upload step and the copy in onPostExecute both read this path later.
            filePath = data[3];

            int result = -1;
            try {
                String nonce;

                if( serverUrl == null || username == null || md5 == null || filePath == null ) {
                    Log.d("ProfileImage", "ImageUploader params not properly set");
                    return result;
                }

                byte[] b = readFileBytes(filePath);

                // The checksum consumes 16-bit words, so an odd-length file gets one zero byte
                // appended. For example, 5 bytes become 6.
                if ((b.length % 2) == 1)
                {
                    ByteBuffer buff = ByteBuffer.allocate(b.length +1);
                    buff.put(b);
                    buff.put((byte)0);
                    b = buff.array();
                }

                // Fletcher-32 checksum of the file, used as the image hash
                int i = 0;
                // Counts whole 16-bit words. Both running sums start at 0xffff.
                int iLength = b.length/2;
                long sumPart0 = 0xffffl;
                long sumPart1 = 0xffffl;
                // For an empty file the loop never runs, and the fold of the initial sums gives
                // 0xffff | 0xffff<<16 = 4294967295.
                while (iLength > 0)
                {
                    //first we compute how many values we may process in the inner loop
                    int iInnerLength = iLength>359 ? 359 : iLength;
                    iLength-= iInnerLength;
                    do
                    {
                        // Forms a big-endian word, the first byte high. For example, bytes 0x12,
                        // 0x34 add 0x1234. Java evaluates the left b[i++] first, so the byte order
                        // is fixed.
                        sumPart0 += ((long)(b[i++] & 0xff)<<8) | (b[i++]&0xff);
                        sumPart1 += sumPart0;
                    }while (--iInnerLength > 0);
                    // The fold adds the carry above bit 16 back into the low 16 bits.
                    sumPart0 = (sumPart0&0xffffl) + (sumPart0>>16);
                    sumPart1 = (sumPart1&0xffffl) + (sumPart1>>16);
                }
                // The folded second sum goes in the high 16 bits and the first in the low 16 bits.
                // The non-negative long is sent as a decimal string.
                long iSum = ((sumPart0&0xffffl)+(sumPart0>>16))  |  (((sumPart1&0xffffl)+(sumPart1>>16))<<16);

                imageHash = String.valueOf(iSum);

                Log.d("ProfileImage", "Image Hash "+imageHash);

                NonceResponse nonceResponse = requestNonce(serverUrl, username, imageHash);
                nonce = nonceResponse == null ? null : nonceResponse.nonce;

                if( nonce != null ) {
                    String hashedString = computeMd5(nonce, username, md5);
                    String uploadPath = filePath;

                    // Status 111 (hash match found) uploads without the file. Status 112 (hash
                    // match not found) sends temp.jpg. Any other status leaves the result at -1,
                    // which shows as "uploading failed".
                    switch (nonceResponse.statusCode) {
                        case 111: {
                            result = uploadIfFileExists(serverUrl, username, hashedString, nonce, imageHash, null);
                            break;
                        }
                        case 112: {
                            result = uploadIfFileExists(serverUrl, username, hashedString, nonce, imageHash, uploadPath);
                            break;
                        }
                    }
                }
                else {
                    Log.d("ProfileImage", "Nonce was not properly recieved");
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("ProfileImage", "Exeption inside do in background");
            }

            return result;
        }

        /**
         * With a null path, only the fields are sent, for the case where the server already has
         * the image. A path that is not a regular file dismisses the dialog and returns -1.
         */
        private int uploadIfFileExists(String serverUrl, String username,
                                               String hashedString, String nonce, String imageHash, String filePath) {
            int result = -1;
            if( filePath != null ) {
                File sourceFile = new File(filePath);

                if (!sourceFile.isFile()) {
                    progressDialog.dismiss();
                    Log.e("ProfileImage", "Source File not exist :" + filePath);
                } else {
                    if (sourceFile.exists()) {
                        result = uploadFile(serverUrl, username, hashedString, nonce, imageHash, sourceFile.getAbsolutePath());
                    }
                }
            } else {
                result = uploadFile(serverUrl, username, hashedString, nonce, imageHash, null);
            }

            return result;
        }

        /**
         * Posts uploadImage with the username, the nonce-based digest as password, the nonce and
         * the checksum, and attaches the file when a path is given. Returns the first value of the
         * reply as the status. Returns -1 when the request fails, when the body is absent or
         * unparseable, or when the code is not numeric, which the generic catch handles.
         */
        private int uploadFile(String serverUrl, String username,
                                       String hashedString, String nonce, String imageHash, String filePath) {

            Log.d("ProfileImage", "*******Inside uploadfile*******");

            File sourceFile = null;
            HttpResponse responseEntity = null;

            try {
                Log.d("ProfileImage", "Username : " + username);

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(serverUrl);
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("requesttype", new StringBody("uploadImage"));
                multipartEntity.addPart("username", new StringBody(username));
                multipartEntity.addPart("password", new StringBody(hashedString));
                multipartEntity.addPart("nonce", new StringBody(nonce));
                multipartEntity.addPart("hash", new StringBody(imageHash));

                if( filePath != null ) {
                    sourceFile = new File(filePath);
                    multipartEntity.addPart("imageFile", new FileBody(sourceFile));
                }

                httppost.setEntity(multipartEntity);

                responseEntity = httpclient.execute(httppost);

            } catch (Exception ex) {
                Log.d("ProfileImage", "Exeption during httpExecute "+ex);
            }

            String responseString;

            if( responseEntity == null || responseEntity.getEntity() == null )
            {
                Log.d("ProfileImage", "responseEntity is null");
            }
            else {
                try {
                    responseString = EntityUtils.toString(responseEntity.getEntity());
                    Log.d("ProfileImage", "Response before parsing "+ responseString.trim());
                    String[] parts = parseServerResponse(responseString.trim());
                    if( parts != null ) {
                        int statusCode = Integer.parseInt(parts[0]);
                        return statusCode;
                    }
                } catch (ParseException | IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return -1;
        }

        @Override
        protected final void onPostExecute(Object status) {

            progressDialog.dismiss();

            Context context;
            int resId;
            switch ((Integer) status) {
                case -1: {
                    context = ProfileImageManager.this.context;
                    resId = com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R.string.uploading_failed;
                    break;
                }
                case 0: {
                    context = ProfileImageManager.this.context;
                    resId = com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R.string.upload_successfull;
                    // store my own hash
                    context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("mypichash", imageHash).commit();
                    // Publishes the presence again so the new hash reaches the watchers.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("changestatus", new String[0]));
                    // Copies the uploaded temp.jpg over OwnPropic.jpg, so later reads of the
                    // user's own picture show the new image even when only the checksum was sent.
                    File file = ProfileImageManager.getMediaFile(context, null);

                    try {
                        DialerUtil.copyFileOrDirectory(new File(filePath), file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                    // The bitmap is decoded at the view's current size, so the view should already
                    // be laid out.
                    if( file.exists() ) {
                        if( imageView != null ) {
                            final Bitmap resultBitmap = ProfileImageManager.decodeSampledBitmap(file.getAbsolutePath(), imageView.getWidth(), imageView.getHeight());
                            imageView.setImageBitmap(resultBitmap);
                        }
                    }

                    break;
                }
                case 101: {
                    context = ProfileImageManager.this.context;
                    resId = com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R.string.failed_internal_server_error;
                    break;
                }
                case 106: {
                    context = ProfileImageManager.this.context;
                    resId = com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R.string.failed_invalid_nonce;
                    break;
                }
                case 108: {
                    context = ProfileImageManager.this.context;
                    resId = com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R.string.failed_invalid_password;
                    break;
                }
                case 109: {
                    context = ProfileImageManager.this.context;
                    resId = com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R.string.failed_invalid_user;
                    break;
                }
                case 113: {
                    context = ProfileImageManager.this.context;
                    resId = com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R.string.failed_insufficient_parameters;
                    break;
                }
                case 114: {
                    context = ProfileImageManager.this.context;
                    resId = com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R.string.failed_invalid_parameter;
                    break;
                }
                default:
                    return;
            }

            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }

    }

    @SuppressLint("InlinedApi")
    private final class ImageDownloadTask extends AsyncTask {

        private File file;

        private String targetUser;
        private ImageView imageView = null;

        /**
         * Creates an empty file when none exists, so the file exists before any download. The
         * parent folder must already exist, and a failure to create the file is only logged.
         */
        ImageDownloadTask(File expectedFile) {

            file = expectedFile;

            if( !file.exists() ) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            String[] data = (String[]) params;
            String serverUrl = data[0];
            String username = data[1];
            String md5 = data[2];
            targetUser = data[3];

            int result = -1;
            try {
                String nonce;

                if( serverUrl == null || username == null || md5 == null ) {
                    Log.d("ProfileImage", "ImageUploader params not properly set");
                    return result;
                }

                // Passes no checksum, so the nonce request carries only the request type and the
                // username.
                NonceResponse nonceResponse = requestNonce(serverUrl, username, null);
                nonce = nonceResponse == null ? null : nonceResponse.nonce;

                if( nonce != null ) {
                    String hashedString = computeMd5(nonce, username, md5);

                    file.getAbsolutePath();
                    result = downloadFile(serverUrl, username, hashedString, targetUser, nonceResponse.nonce);

                }
                else {
                    Log.d("ProfileImage", "Nonce was not properly recieved");
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("ProfileImage", "Exeption inside do in background");
            }

            return result;
        }

        /**
         * Posts downloadImage with the nonce, the digest as password and an optional target user.
         * A reply that parses as key=value pairs returns its first value as the status and leaves
         * the file untouched. Any other body is written to the file as image bytes, and 0 is
         * returned. Failures give -1.
         */
        private int downloadFile(String serverUrl, String username, String hashedString, String targetUser, String nonce) {

            Log.d("ProfileImage", "*******Inside download file*******");

            HttpResponse responseEntity = null;

            try {
                Log.d("ProfileImage", "Username : " + username + " Target User " + targetUser);
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(serverUrl);
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("requesttype", new StringBody("downloadImage"));
                multipartEntity.addPart("username", new StringBody(username));
                multipartEntity.addPart("nonce", new StringBody(nonce));
                multipartEntity.addPart("password", new StringBody(hashedString));

                if (targetUser != null) {
                    multipartEntity.addPart("targetUsername", new StringBody(targetUser));
                }


                httppost.setEntity(multipartEntity);

                responseEntity = httpclient.execute(httppost);
            } catch (Exception ex) {
                Log.d("ProfileImage", "Exeption during httpExecute "+ex);
            }

            String responseString;

            if( responseEntity == null || responseEntity.getEntity() == null )
            {
                Log.d("ProfileImage", "responseEntity is null");
            }
            else {
                try {

                    byte[] bytes = EntityUtils.toByteArray(responseEntity.getEntity());
                    // Decodes with the platform default charset only to test whether the body is a
                    // status line. The original bytes are what get written.
                    responseString = new String(bytes);

                    // A parseable response carries a status code, anything else is the image data
                    String[] parts = parseServerResponse(responseString.trim());

                    if (parts != null) {
                        int statusCode = Integer.parseInt(parts[0]);
                        return statusCode;
                    } else {
                        Log.d("ProfileImage", "Write image data");
                        // Opening the stream truncates the file, so the previous picture is fully
                        // replaced.
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(bytes);
                        fos.close();
                        return 0;
                    }
                } catch (ParseException | IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return -1;
        }

        /**
         * The status is not checked here, so listeners are notified even after a failed download.
         */
        @Override
        protected final void onPostExecute(Object status) {
            super.onPostExecute((Integer) status);

            if(file.exists() ) {
                if( imageView != null ) {
                    final Bitmap resultBitmap = ProfileImageManager.decodeSampledBitmap(file.getAbsolutePath(), imageView.getWidth(), imageView.getHeight());
                    imageView.setImageBitmap(resultBitmap);
                }
            }

            // The extra carries the target user, which may be null when none was given.
            Intent intent = new Intent( "com.elvalio.itelmobiledialer.messageintent" );
            intent.putExtra( "image_updated", targetUser );
            broadcastManager.sendBroadcast( intent );

            // Called on the UI thread after the broadcast. Both screens receive the same target
            // user.
            GroupMembersFragment.onProfileImageUpdated( targetUser );
            IMSPeopleSelectionActivity.onProfileImageUpdated( targetUser );
        }

    }

}
