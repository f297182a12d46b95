package find.my.friends.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import find.my.friends.App;
import find.my.friends.data.Contact;

import io.reactivex.functions.Action;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the screens: request signature, input checks, contacts, pictures, intents.
 */
public final class AppUtils {

    private static final int PHONE_CODE_TYPE = 1;
    private static final int EMAIL_CODE_TYPE = 2;

    /**
     * Request signature: the MD5 digest of the text (value + salt) as 32 lower-case hex digits.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPhone(String phone) {
        return !TextUtils.isEmpty(phone) && Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * Code template the server uses for a verification SMS.
     */
    public static int getPhoneCodeType(String phone) {
        return PHONE_CODE_TYPE;
    }

    /**
     * Code template the server uses for a verification e-mail.
     */
    public static int getEmailCodeType() {
        return EMAIL_CODE_TYPE;
    }

    /**
     * Reads the phone book (needs READ_CONTACTS): each contact with its phone numbers and e-mails.
     */
    public static List<Contact> loadContacts() {
        ContentResolver resolver = App.getInstance().getContentResolver();
        List<Contact> contacts = new ArrayList<>();
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (cursor == null) return contacts;
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String thumbnail = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
            contacts.add(new Contact(name,
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id),
                    thumbnail == null ? null : Uri.parse(thumbnail),
                    readContactData(resolver, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, id),
                    readContactData(resolver, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS, id)));
        }
        cursor.close();
        return contacts;
    }

    private static List<String> readContactData(ContentResolver resolver, Uri uri, String idColumn, String column, String id) {
        List<String> values = new ArrayList<>();
        Cursor cursor = resolver.query(uri, new String[]{column}, idColumn + " = ?", new String[]{id}, null);
        if (cursor == null) return values;
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    /**
     * Opens the mail app with a message; callers may pass the Application context.
     */
    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Writes the bitmap as a JPEG of the given quality into the app's cache and returns the file.
     */
    public static File saveBitmap(Context context, Bitmap bitmap, int quality) {
        File file = new File(context.getCacheDir(), "image_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Picks an image; the fragment gets the result with its Uri in data.getData().
     */
    public static void openGallery(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
    }

    /**
     * Takes a photo; the fragment gets the thumbnail in the result's extras under "data".
     */
    public static void openCamera(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode);
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs the action while the fragment is added to its activity.
     */
    public static void runAction(Action action, Fragment fragment) {
        if (!fragment.isAdded()) return;
        try {
            action.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Nothing to set up: the helpers take their context from their arguments or the App.
     */
    public static void init(Context context) {
    }
}
