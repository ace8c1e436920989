package ml.lenali.lenafrica;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import avatar.letter.drawable.AvatarDrawable;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.preferences.UserPreference;
import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public final class AppUtils
{
    protected static final String[] CAMERA_PERMISSIONS = { Manifest.permission.CAMERA };

    /* Fonction permettant de calculer le niveau de sub sampling correct qui doit être appliqué lors de la création d’une image à une
     version réduite. Par exemple, lors du traitement d'une image d'une galerie
     Sera de sous-échantillon car les images de la galerie peuvent être beaucoup plus grandes qu'une vignette ou qu'un écran.
    */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // With no options there are no bounds to compare against, so 1 is returned and the image
        // is decoded at full size.
        if (options == null)
        {
            return 1;
        }
        final int
                height =
                options.outHeight,
                width = options.outWidth;
        int inSampleSize = 1;
        // When the image already fits inside reqWidth x reqHeight, the sample size stays at 1 and
        // the image is decoded at full size.
        if (height > reqHeight || width > reqWidth)
        {

            // Calculez le ratio de hauteur et de largeur
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choisissez le plus petit ratio qui nous donne une image avec une taille supérieure à l'image requise.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            // Cela offre une garantie supplémentaire contre une mémoire insuffisante : le nombre de pixels
            // de l'image réduite ne doit pas dépasser le double du nombre de pixels requis.
            final float totalPixels = width * height;
            // This is computed as an int product before it becomes a float. Very large request
            // sizes can overflow here before the conversion happens.
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;
            // Augmente la taille de l'échantillon jusqu'à ce que cette condition soit respectée.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap)
            {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    /**
     Va appeler getCheckedItemCount() si la version API est supérieure ou égale à 11, compter manuellement sinon
     @param listview
     @return le nombre d'éléments cochés
     */
    public static int getCheckedCount(ListView listview)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            return listview.getCheckedItemCount();
        }
        else
        {
            int checkedItemCount = 0;
            for (int i = (listview.getCount() - 1); i >= 0; i--)
            {
                if (listview.isItemChecked(i))
                {
                    checkedItemCount++;
                }
            }
            return checkedItemCount;
        }
    }

    /**
     Cette fonction choisit une couleur de fond pour l’image de l’avatar
     et dessine la première lettre du nom à l'intérieur, puis place le drawable dans la vue.
     @param letter
     le nom sur lequel nous allons baser notre dessin<br/>
     @param imageView
     La vue où l'image sera placée<br/>
     */
    public static AvatarDrawable showLetterAvatar(final String letter, final ImageView imageView)
    {
        final AvatarDrawable.ColorGenerator generator = AvatarDrawable.ColorGenerator.MATERIAL;
        final AvatarDrawable.Builder config = AvatarDrawable.builder();
        config.withBorder(4);
        final AvatarDrawable.Builder drawable = config.round();
        final int color = generator.getColor(letter);
        final AvatarDrawable letterDrawable = drawable.build(letter.substring(0, 1), color);
        imageView.setImageDrawable(letterDrawable);
        return letterDrawable;
    }

    /**
     Charge une image bitmap à partir de son uri, puis corrige son orientation
     @param context
     le context qui appelle la méthode<br/>
     @param uri
     L'uri de l'image <br/>
     @return l'image chargée, null en cas d'erreur
     */
    public static Bitmap loadBitmap(final Context context, final Uri uri)
    {
        // The change notification is sent before reading, so observers of this uri are told even
        // when decoding later fails.
        context.getContentResolver().notifyChange(uri, null);
        final ContentResolver cr = context.getContentResolver();
        try
        {
            // This decodes at full resolution with no sampling, so very large images can use a lot
            // of memory.
            return AppUtils.fixOrientation(context, uri, MediaStore.Images.Media.getBitmap(cr, uri));
        }
        catch (final Exception e)
        {
            // Any failure, whether in reading or in fixing the orientation, is reported as null
            // rather than thrown.
            return null;
        }
    }

    /**
     Renvoie une version re-échantillonnée de l'image désignée par l'uri, en corrigeant éventuellement son orientation.
     @param c
     le context qui appelle la méthode <br/>
     @param uri
     le uri de l'image dans le device<br/>
     @param reqWidth
     La largeur requise<br/>
     @param reqHeight
     La hauteur requise. <br/>
     @param fixOrientation
     true pour corriger l'orientation de l'image<br/>
     @return un image bitmap
     */
    public static Bitmap decodeSampledBitmap(final Context c, final Uri uri, final int reqWidth, final int reqHeight, boolean fixOrientation) throws IOException
    {
        // Any missing argument or a request size that is not positive gives null, and no stream is
        // opened.
        if ((c == null) || (uri == null) || (reqWidth <= 0) || (reqHeight <= 0))
        {
            return null;
        }
        InputStream inputStream = null;
        Bitmap bitmap = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Première décodage avec inJustDecodeBounds = true pour vérifier les dimensions
        options.inJustDecodeBounds = true;
        inputStream = c.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(inputStream, null, options);
        if (inputStream != null)
        {
            inputStream.close();
        }
        // The sample size must be set after the bounds pass and before the real decode;
        // calculateInSampleSize reads the out* fields filled in by that pass.
        options.inSampleSize = AppUtils.calculateInSampleSize(options, reqWidth, reqHeight);
        // Décode le bitmap avec la taille inSampleSize définie
        options.inJustDecodeBounds = false;
        // The stream is opened again because the first decode has already used up and closed the
        // previous one.
        inputStream = c.getContentResolver().openInputStream(uri);
        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        if (inputStream != null)
        {
            inputStream.close();
        }
        // A failed decode returns null, and the orientation step is skipped so it never gets a
        // null bitmap.
        if ((bitmap != null) && (fixOrientation))
        {
            bitmap = AppUtils.fixOrientation(c, uri, bitmap);
        }
        return bitmap;
    }

    public static Bitmap fixOrientation(final Context c, final Uri uri, Bitmap bitmap)
    {
        final int angle = OrientationUtils.getRotationAngle(OrientationUtils.fromUri(c, c.getContentResolver(), uri));
        // When the angle is 0, the same bitmap instance is returned unchanged and nothing is
        // recycled.
        return ((angle != 0) ? AppUtils.rotateBitmap(bitmap, angle) : bitmap);
    }

    public static Bitmap rotateBitmap(Bitmap source, final int angle)
    {
        final Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The last argument, true, turns on bilinear filtering while rotating. For 90 or 270
        // degrees the width and height of the result are swapped.
        Bitmap temp = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // The source bitmap is recycled right after the copy. Callers must not use the bitmap they
        // passed in once this returns.
        source.recycle();
        source = temp;
        return source;
    }

    public static Uri saveBitmapToUri(final Context c, final String filename, final Bitmap mBitmap)
    {
        OutputStream outStream = null;
        try
        {
            final File file = new File(filename);
            outStream = new FileOutputStream(file);
            // The image is written as JPEG at quality 90, whatever the extension in filename.
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
            outStream.flush();
            outStream.close();
            return Uri.fromFile(file);
        }
        catch (final Exception e)
        {
            // Any failure gives null. The stream may then stay open, because the close call only
            // runs on the success path.
            return null;
        }
    }

    /**
     Renvoie le nom convivial de l'appareil
     @return le fabricant suivi du modèle
     */
    public static String getDeviceName()
    {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // When the model already starts with the manufacturer name, it is used alone so the name
        // is not repeated. For example, a manufacturer "Samsung" and a model "Samsung X" give
        // "Samsung X".
        if (model.startsWith(manufacturer))
        {
            return AppUtils.capitalizeWords(model);
        }
        // This comparison ignores case, so "htc" or "Htc" also gives the "HTC" prefix.
        if (manufacturer.equalsIgnoreCase("HTC")) // make sure "HTC" is fully capitalized.
        {
            return "HTC " + model;
        }
        return AppUtils.capitalizeWords(manufacturer) + " " + model;
    }

    /**
     Fonction qui renvoie le dossier dans lequel les fichiers audio doivent être placés et le crée s'il n'existe pas encore. <p>
     Le dossier par défaut est définit dans les ressources.
     @param context
     @return Retourne le chemin absolu du dossier audio, null s'il ne peut pas être créé / n'est pas accessible.
     */
    public static String getAudioPath(final Context context)
    {
        return AppUtils.createExternalDir(context, context.getString(R.string.audio_path));
    }

    public static String formatDateTime(final Context context, final long dateTime)
    {
        try
        {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dateTime);
            if (AppUtils.isToday(calendar))
            {
                // The Locale is passed to getString as a format argument, not to SimpleDateFormat.
                // The pattern is therefore built with the default locale of the formatter.
                return new SimpleDateFormat(context.getResources().getString(R.string.today_date_format, Locale.getDefault())).format(calendar.getTime());
            }
            else
            {
                return new SimpleDateFormat(context.getResources().getString(R.string.messages_date_format, Locale.getDefault())).format(calendar.getTime());
            }
        }
        catch (final NumberFormatException e)
        {
            return String.valueOf(dateTime);
        }
    }

    /**
     Fonction qui crée et renvoie le chemin absolu du dossier de stockage souhaité (ressource)
     @param context
     @param path
     @return le chemin absolu du répertoire une fois créé, null autrement
     */
    public static String createExternalDir(final Context context, final String path)
    {
        // When storage is not mounted, null is returned without touching the file system. Every
        // get*Path helper inherits this behaviour.
        if (LenaliApplication.storageMounted)
        {
            try
            {
                String dir = Environment.getExternalStorageDirectory().toString();
                // A trailing separator is added so that path is joined as a child directory, not
                // glued onto the last name.
                if (!dir.endsWith("/"))
                {
                    dir += "/";
                }
                dir += path;
                final File folder = new File(dir);
                // The result of mkdirs is ignored. The path is returned even if the directory
                // could not be created.
                folder.mkdirs();
                return dir;
            }
            catch (final Exception e)
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     Convertit un numéro de téléphone en format E164
     @param raw
     @return E164 e164 representation o null
     */
    public static String toE164Number(final String raw, final String country2Or3)
    {
        final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber parsedNumber;
        try
        {
            parsedNumber = util.parse(raw, country2Or3);
        }
        catch (final NumberParseException e)
        {
            return null;
        }
        // Only numbers the library judges valid are formatted. A parse error or an invalid number
        // both give null.
        return (util.isValidNumber(parsedNumber) ? util.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164) : null);
    }

    /**
     Fonction qui vérifie si le système d’exploitation est Android O (API 26) ou ultérieur puis appelle startForegroundService () ou startService ()
     @param context
     @param intent
     */
    public static void startServiceCompat(final Context context, final Intent intent)
    {
        if ((context == null) || (intent == null))
        {
            return;
        }
        // From API 26 the service is started as a foreground service. The service must then call
        // startForeground soon, or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            context.startForegroundService(intent);
        }
        else
        {
            context.startService(intent);
        }
    }

    /**
     Enregistrer l'image bitmap en tant que fichier dans le stockage
     @param context
     @param path
     @param name
     @param image
     */
    public static void saveBitmapToFile(final Context context, final String path, final String name, final Bitmap image)
    {
        OutputStream outStream = null;
        try
        {
            final File file = new File(path, name);
            outStream = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
            outStream.flush();
            outStream.close();
        }
        catch (final Exception e)
        {
        }
    }

    /**
     Annule la notification si l'id n'est pas nulle
     @param id
     L'id de la notification à annuler
     */
    public static void cancelNotification(@NonNull final String id)
    {
        // This check is kept despite @NonNull because callers may still pass null at runtime. A
        // null id does nothing.
        if (id != null)
        {
            final NotificationManager manager = (NotificationManager) LenaliApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
            {
                // The notification id is the hashCode of the string, so it must match the id used
                // when the notification was posted.
                manager.cancel(id.hashCode());
            }
        }
    }

    public static boolean handleBackToHome(final Activity activity, final int keyCode, final KeyEvent event)
    {
        // Only the first press is handled, not key repeats, so holding Back starts the home screen
        // once.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            activity.startActivity(new Intent().setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
            return true;
        }
        return false;
    }

    public static boolean deleteFileUri(final Uri uri)
    {
        return ((uri != null) && AppUtils.deleteFile(uri.getPath()));
    }

    public static boolean isToday(final Calendar date)
    {
        return AppUtils.isSameDay(date, Calendar.getInstance());
    }

    public static boolean isSameDay(final Calendar c1, final Calendar c2)
    {
        // ERA, YEAR and DAY_OF_YEAR are all compared, so the same calendar day in two different
        // years does not match. A null on either side gives false.
        return ((c1 != null) && (c2 != null)) && ((c1.get(Calendar.ERA) == c2.get(Calendar.ERA)) && (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) && (c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)));
    }

    public static int generateRequestCode()
    {
        // The result is always between 0 and 9999. Two calls made in the same millisecond, or
        // exactly 10 seconds apart, give the same code.
        return (int) (System.currentTimeMillis() % 10000);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, final int reqPixels)
    {
        // A bitmap whose longer side is at most reqPixels is returned as the same instance,
        // unscaled.
        if ((bitmap.getWidth() >= bitmap.getHeight()))
        {
            if (bitmap.getWidth() > reqPixels)
            {
                // The longer side is scaled down to reqPixels and the other side is kept in
                // proportion. For example, 2000x1000 with 500 gives 500x250. The integer division
                // rounds down.
                bitmap = Bitmap.createScaledBitmap(bitmap, reqPixels, bitmap.getHeight() * reqPixels / bitmap.getWidth(), false);
            }
        }
        else if (bitmap.getHeight() > reqPixels)
        {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * reqPixels / bitmap.getHeight(), reqPixels, false);
        }
        return bitmap;
    }

    /**
     Fonction qui renvoie le dossier dans lequel les fichiers des groupes doivent être placés et le crée s'il n'existe pas encore. <p>
     Le dossier par défaut est définit dans les ressources.
     @param context
     @return Retourne le chemin absolu du dossier des groupes, null s'il ne peut pas être créé / n'est pas accessible.
     */
    public static String getGroupsPath(final Context context)
    {
        return AppUtils.createExternalDir(context, context.getString(R.string.groups_path));
    }

    public static String getRealPathFromUri(final Context context, final Uri contentUri)
    {
        final String[] proj = { MediaStore.Images.Media.DATA };
        final CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
        try
        {
            final Cursor cursor = loader.loadInBackground();
            if ((cursor != null) && cursor.moveToFirst())
            {
                final String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                cursor.close();
                return path;
            }
        }
        catch (final Exception e)
        {
        }
        return null;
    }

    public static String normalizePhoneNumber(final Context context, final String prefix)
    {
        if (prefix == null)
        {
            return null;
        }
        String number = AppUtils.cleanPhoneNumber(prefix);
        // Numbers that already carry an international prefix ("+" or "00") are returned with that
        // prefix removed and are not validated.
        if (number.startsWith("+"))
        {
            return number.substring(1);
        }
        if (number.startsWith("00"))
        {
            return number.substring(2);
        }
        // A single leading trunk 0 is removed before parsing, so the number is read as national
        // against the region.
        if (number.startsWith("0"))
        {
            number = number.substring(1);
        }
        // Regions are tried in order: the stored user country, then the SIM country, then the
        // network country. The first valid result wins, and the leading "+" of the E.164 form is
        // removed.
        final String countryCodeZip = (String) UserPreference.getInstance().getObject("lena_country_zip");
        String e164 = AppUtils.toE164Number(number, countryCodeZip);
        if (e164 != null)
        {
            return e164.substring(1);
        }
        final String sim = AppUtils.getSimCountryIso2(context);
        if (sim != null)
        {
            e164 = AppUtils.toE164Number(number, sim.toUpperCase());
            if (e164 != null)
            {
                return e164.substring(1);
            }
        }
        final String network = AppUtils.getNetworkCountryIso(context);
        if (network != null)
        {
            e164 = AppUtils.toE164Number(number, network.toUpperCase());
            if (e164 != null)
            {
                return e164.substring(1);
            }
        }
        return null;
    }

    /**
     Met en majuscule la première lettre de chaque mot, le reste du mot est laissé tel quel.
     Par exemple: "pékin" devient "Pékin".
     @param s
     @return la chaîne avec la première lettre de chaque mot en majuscule
     */
    public static String capitalizeWords(final String s)
    {
        if (TextUtils.isEmpty(s))
        {
            return s;
        }
        final char[] chars = s.toCharArray();
        boolean found = false;
        String word = "";
        for (int i = 0; i < chars.length; i++)
        {
            // Only the first letter after whitespace is upper-cased. Digits or punctuation at the
            // start of a word do not use up the capitalisation.
            if (!found && Character.isLetter(chars[i]))
            {
                // Premier caractère dont la casse n'est pas encore modifiée
                chars[i] = Character.toUpperCase(chars[i]);
                found = true;
            }
            else if (Character.isWhitespace(chars[i]))
            {
                // Si nous terminons avec un espace, alors le prochain sera en majuscule
                found = false;
            }
            word += chars[i];
        }
        return word;
    }

    private static String removeFirstMatch(final String source, final String removePattern)
    {
        String s = source;
        final Matcher sourceMatcher =
                Pattern.compile(removePattern).matcher(s);
        if (sourceMatcher.find())
        {
            // This replaces every occurrence of the matched text, not just the first match,
            // whenever the same text appears more than once.
            s =
                    s.replace(sourceMatcher.group(),
                            "");
        }
        return s;
    }

    public static void scanMediaUri(final Uri uri)
    {
        if (uri == null)
        {
            return;
        }
        AppUtils.scanMediaFile(uri.getPath());
    }

    /**
     Fonction permettant de transformer une chaîne en ID
     @param context
     @param res
     @return l'id de la ressource brute dans la langue locale, -1 si aucune langue n'est définie
     */
    public static int getRawResourceId(final Context context, final String res)
    {
        final String lang = (String) UserPreference.getInstance().getObject("lena_local_language");
        if (lang != null)
        {
            // The value "francais" maps to the suffix "fr". Any other language value is appended
            // as it is. getIdentifier returns 0 when the resource does not exist, which is
            // different from the -1 returned when no language is set.
            final String langSelected = res + ((lang.equalsIgnoreCase("francais")) ? "fr" : lang);
            return context.getResources().getIdentifier(langSelected, "raw", context.getPackageName());
        }
        return -1;
    }

    public static String getUserAgent()
    {
        return
                "Lenandroid*," + "*" + Build.VERSION.RELEASE + "*," + "*" + AppUtils.getDeviceName();
    }

    /**
     Fonction qui retourne le dossier dans lequel les images reçues / envoyées devraient aller et les crée si elles n'existent pas encore.<p>
     Le dossier par défaut est défini dans les ressources.
     @param context
     @return Retourne le chemin absolu du dossier des images, null s'il ne peut pas être créé / n'est pas accessible.
     */
    public static String getImagesPath(final Context context)
    {
        return AppUtils.createExternalDir(context, context.getString(R.string.images_path));
    }

    /**
     Fonction qui supprime un fichier donné
     @param filePath
     chemin du fichier à supprimer
     @return true s'il a réussi, false autrement
     */
    public static boolean deleteFile(final String filePath)
    {
        boolean ret = false;
        if ((filePath != null) && !filePath.isEmpty())
        {
            final File file = new File(filePath);
            // false is returned both when the file is missing and when deletion fails, so the two
            // cases cannot be told apart.
            if (file.exists() && file.delete())
            {
                ret = true;
            }
        }
        return ret;
    }

    /**
     Fonction qui renvoie le dossier dans lequel les images de profil d’un abonné doivent être placées et le crée s’il n’existe pas encore. <p>
     Le chemin par défaut provient des ressources.
     @param context
     @return Retourne le chemin absolu du dossier contenant l'image de profil de l'abonné, null s'il ne peut pas être créé / n'est pas accessible.
     */
    public static String getProfileSubscriberPath(final Context context)
    {
        return AppUtils.createExternalDir(context, context.getString(R.string.profile_subscriber_path));
    }

    /**
     Si "Build.VERSION" de l'os du téléphone. SDK_INT> = 11 (honeycomb) return true, false autrement
     */
    public static boolean isHoneycombOrNewer()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    }

    /**
     Fonction qui extrait les URL d'un message et les stocke dans un tableau
     @param str
     Chaîne à partir de laquelle les URL doivent être extraites
     @return un tableau qui contient toutes les URL
     */
    public static String[] extractUrls(final String str)
    {
        final List<String> links = new ArrayList<>();
        final Matcher m = Patterns.WEB_URL.matcher(str);
        while (m.find())
        {
            links.add(m.group());
        }
        return links.toArray(new String[links.size()]);
    }

    public static String getCountryCodeOrDefault(final Context context)
    {
        try
        {
            final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String countryNetwork = manager.getNetworkCountryIso();
            // Network and SIM values are accepted only as 2-letter codes and are returned in lower
            // case. The "ML" fallback, however, is upper case.
            if ((countryNetwork != null) && (countryNetwork.length() == 2))
            {
                return countryNetwork.toLowerCase(Locale.US);
            }
            final String countrySim = manager.getSimCountryIso();
            if ((countrySim != null) && (countrySim.length() == 2))
            {
                return countrySim.toLowerCase(Locale.US);
            }
        }
        catch (final Exception e)
        {
            return "ML";
        }
        return "ML";
    }

    public static String extractYoutubeId(final String url)
    {
        String id = null;
        final String[] operations = { "\\?vi?=([^&]*)", "watch\\?.*v=([^&]*)", "(?:embed|vi?)/([^/?]*)", "^([A-Za-z0-9_\\-]*)" };
        // The host prefix is stripped first, then the patterns are tried in order. The last
        // pattern catches a bare id. The first capture group of the first match is returned, or
        // null when none match.
        final String protocol = "^(https?)?(://)?";
        // The dots in these pieces are not escaped, so they match any character.
        final String www = "(www.)?";
        final String mobile = "(m.)?";
        final String domain = "((youtube.com)|(youtu.be))/";
        final String rawUrl = AppUtils.removeFirstMatch(url, protocol + www + mobile + domain);
        for (final String operation : operations)
        {
            final Matcher matcher = Pattern.compile(operation).matcher(rawUrl);
            if (matcher.find())
            {
                id = matcher.group(1);
                break;
            }
        }
        return id;
    }

    public static String getNetworkCountryIso(final Context context)
    {
        try
        {
            final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The network country is skipped on CDMA phones, and null is returned for them.
            if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
            {
                final String countryNetwork = manager.getNetworkCountryIso();
                if ((countryNetwork != null) && (countryNetwork.length() == 2))
                {
                    return countryNetwork.toLowerCase(Locale.US);
                }
            }
        }
        catch (final Exception e)
        {
        }
        return null;
    }

    public static boolean fileExists(final String path)
    {
        return ((path != null) && new File(path).exists());
    }

    public static String getSimCountryIso2(final Context context)
    {
        try
        {
            final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = manager.getSimCountryIso();
            if ((simCountry != null) && (simCountry.length() == 2))
            {
                return simCountry.toLowerCase(Locale.US);
            }
        }
        catch (final Exception e)
        {
        }
        return null;
    }

    public static String normalizeSpaces(final String str)
    {
        // Runs of whitespace are collapsed to one space, and a single trailing space is then
        // dropped. A leading space is kept.
        String s = str.replaceAll("\\s+", " ");
        if (s.endsWith(" "))
        {
            s = s.substring(0, s.lastIndexOf(" "));
        }
        return s;
    }

    public static AvatarDrawable createLetterDrawable(final String letter)
    {
        final AvatarDrawable.ColorGenerator generator = AvatarDrawable.ColorGenerator.MATERIAL;
        final AvatarDrawable.Builder config = AvatarDrawable.builder();
        config.withBorder(4);
        final AvatarDrawable.Builder drawable =
                config.round();
        final int color = generator.getColor(letter);
        return drawable.build(
                letter.substring(0, 1), color);
    }

    public static String getVideoPath(final Context context)
    {
        return AppUtils.createExternalDir(context, context.getString(R.string.video_path));
    }

    public static String cleanPhoneNumber(final String str)
    {
        if (str != null)
        {
            // The first pattern removes a literal backslash followed by "s" characters. The second
            // removes real whitespace.
            return str.replaceAll("\\\\s+", "").replaceAll("\\s+", "").replaceAll("-", "").replaceAll(",", "").replaceAll("\\*", "").replaceAll("#", "").replaceAll("\\.", "")
                    .replaceAll("\\(", "")
                    .replaceAll("\\)", "");
        }
        return null;
    }

    /**
     Fonction qui vérifie la disponibilité du réseau pour l'appareil
     @param context
     le context qui appelle la méthode
     @return Retourne true si l'appareil est connecté, false sinon.
     */
    public static boolean isNetworkConnected(final Context context)
    {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
        {
            return false;
        }
        else
        {
            final NetworkInfo activeNetw = cm.getActiveNetworkInfo();
            return ((activeNetw != null) && activeNetw.isConnected());
        }
    }

    /*
    Creates a chooser to pick an image from the gallery or take a photo with the camera.
    @param context
    context from where the request is coming
    @return
    the chooser intent, null if the external storage is not available
    */
    public static Intent createImagePickerIntent(final Context context)
    {
        if (!LenaliApplication.storageMounted)
        {
            Toast.makeText(context, context.getString(R.string.external_storage_nok), Toast.LENGTH_LONG).show();
            return null;
        }
        // The camera writes to a fixed file name under the app pictures directory, so each capture
        // overwrites the one before.
        final File imagesFolder = new File(context.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), context.getString(R.string.temp_photo_name));
        final Uri uriSavedImage = Uri.fromFile(imagesFolder);
        final List<Intent> cameraIntents = new ArrayList<>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
        cameraIntents.add(captureIntent);
        final Intent pickIntent = new Intent();
        pickIntent.setType("image/*");
        pickIntent.setAction(Intent.ACTION_PICK);
        final Intent chooserIntent = Intent.createChooser(pickIntent, context.getString(R.string.image_picker_title));
        // The camera intent is offered next to the gallery pick as an extra choice in the same
        // chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));
        return chooserIntent;
    }

    public static void scanMediaFile(final String filePath)
    {
        if ((filePath == null) || filePath.isEmpty())
        {
            return;
        }
        MediaScannerConnection.scanFile(LenaliApplication.getInstance().getApplicationContext(), new String[] { filePath }, null, new MediaScannerConnection.OnScanCompletedListener()
        {

            @Override
            public void onScanCompleted(final String path, final Uri uri)
            {
            }

        });
    }

    /*
    Launches typical file explorer to pick images.
    @param callingActivity
    Activity from where the request to launch file explorer is coming.
    @param requestRef
    Reference number for the request call.
    @param onlyEvidence
    If true and a camera app is available, we will go directly to camera.
    @return
    Uri of the picked image
    */
    @AfterPermissionGranted(115)
    public static Uri pickImage(final Activity callingActivity, final int requestRef, final boolean onlyEvidence)
    {
        // Without camera permission, the permission is requested and null is returned.
        // EasyPermissions calls the method annotated with 115 again once the permission is
        // granted.
        if (!EasyPermissions.hasPermissions(callingActivity, AppUtils.CAMERA_PERMISSIONS))
        {
            EasyPermissions.requestPermissions(callingActivity, callingActivity.getString(R.string.permissions_camera_rationale), 115, AppUtils.CAMERA_PERMISSIONS);
            return null;
        }
        if (!LenaliApplication.storageMounted)
        {
            Toast.makeText(callingActivity, callingActivity.getString(R.string.external_storage_nok), Toast.LENGTH_LONG).show();
            return null;
        }
        final File cacheDir = callingActivity.getExternalCacheDir();
        if ((cacheDir == null) || !cacheDir.exists())
        {
            return null;
        }
        // A random UUID in the temp name keeps each capture in its own file in the cache
        // directory.
        final Uri uri = Uri.fromFile(new File(cacheDir, callingActivity.getString(R.string.photo_tmp).replace("%s", UUID.randomUUID().toString())));
        final List<Intent> cameraIntents = new ArrayList<>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = callingActivity.getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (final ResolveInfo res : listCam)
        {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            // One explicit intent is built per camera app, so each one appears in the chooser with
            // EXTRA_OUTPUT set to the same uri.
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            cameraIntents.add(intent);
        }
        final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        final Intent chooserIntent = Intent.createChooser(galleryIntent, callingActivity.getString(R.string.image_picker_title));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        // With onlyEvidence, the first camera app found is started directly and the chooser is
        // skipped.
        if (onlyEvidence && !cameraIntents.isEmpty())
        {
            ((AppCompatActivity) callingActivity).startActivityForResult(cameraIntents.get(0), requestRef);
        }
        else
        {
            ((AppCompatActivity) callingActivity).startActivityForResult(chooserIntent, requestRef);
        }
        return uri;
    }

    /**
     Fonction qui lance un explorateur de fichiers ou une application de capture pour choisir des fichiers à partir d'un périphérique, puis appelle startActivityForResult
     qui sera gérée par le fragment lui-même.
     @param fragment
     Fragment à partir duquel la requête est lancée.
     @param requestRef
     Référence de l'appel.<br>
     @param type
     Le type de requête : capture photo (10), choix d'image (20), capture vidéo (30), choix de vidéo (40), choix d'image ou de vidéo (50),
     sinon choix entre capture et galerie <br>
     @return
     L'uri du fichier à créer par la capture, null sinon.<br>
     */
    @AfterPermissionGranted(115)
    public static Uri pickImage(@NonNull final Fragment fragment, final int requestRef, final int type)
    {
        if (!EasyPermissions.hasPermissions(fragment.getActivity(), AppUtils.CAMERA_PERMISSIONS))
        {
            EasyPermissions.requestPermissions(fragment.getActivity(), ResourceUtils.getString(R.string.permissions_camera_rationale), 115, AppUtils.CAMERA_PERMISSIONS);
            return null;
        }
        if (!LenaliApplication.storageMounted)
        {
            Toast.makeText(fragment.getActivity(), ResourceUtils.getString(R.string.external_storage_nok), Toast.LENGTH_LONG).show();
            return null;
        }
        Uri uri = null;
        final String id = (String) UserPreference.getInstance().getObject("lena_username");
        final List<Intent> cameraIntents = new ArrayList<>();
        switch (type)
        {
            case 10:
                // With no username or no images directory, no intent is added. The shared call at
                // the end then fails on an empty list.
                if ((id != null) && (AppUtils.getImagesPath(fragment.getContext()) != null))
                {
                    String name = ResourceUtils.getString(R.string.photo);
                    // The tokens "hash" and "date" in the name template are replaced with the
                    // username hash and the current time in milliseconds.
                    name = name.replace("hash", id.hashCode() + "");
                    name = name.replace("date", new Date().getTime() + "");
                    final String imagePath = AppUtils.getImagesPath(fragment.getContext()) + name;
                    uri = Uri.fromFile(new File(imagePath));
                    final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    final List<ResolveInfo> listCam = fragment.getActivity().getPackageManager().queryIntentActivities(captureIntent, 0);
                    for (final ResolveInfo res : listCam)
                    {
                        final String packageName = res.activityInfo.packageName;
                        final Intent intent = new Intent(captureIntent);
                        intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                        intent.setPackage(packageName);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        cameraIntents.add(intent);
                    }
                }
                break;
            case 30:
                if ((id != null) && (AppUtils.getVideoPath(fragment.getActivity()) != null))
                {
                    String name = ResourceUtils.getString(R.string.video);
                    name = name.replace("hash", id.hashCode() + "");
                    name = name.replace("date", new Date().getTime() + "");
                    final String imagePath = AppUtils.getVideoPath(fragment.getActivity()) + name;
                    uri = Uri.fromFile(new File(imagePath));
                    final Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    final List<ResolveInfo> listCam = fragment.getActivity().getPackageManager().queryIntentActivities(captureIntent, 0);
                    for (final ResolveInfo res : listCam)
                    {
                        final String packageName = res.activityInfo.packageName;
                        final Intent intent = new Intent(captureIntent);
                        intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                        intent.setPackage(packageName);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                        // Video capture is limited to 30 seconds at low quality, which is the
                        // value 0.
                        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
                        cameraIntents.add(intent);
                    }
                }
                break;
            case 20:
                final Intent galleryIntent1 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryIntent1.setType("image/*");
                cameraIntents.add(galleryIntent1);
                break;
            case 40:
                final Intent galleryIntent3 = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                galleryIntent3.setType("video/*");
                // The size limit is 30 MiB, that is 31457280 bytes, passed as a long as this extra
                // requires.
                galleryIntent3.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long) 30 * 1024 * 1024);
                cameraIntents.add(galleryIntent3);
                break;

            case 50:
                final Intent galleryIntent4 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The type holds two MIME types separated by a space in one string. The gallery
                // app decides how to read this.
                galleryIntent4.setType("image/* video/*");
                galleryIntent4.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long) 30 * 1024 * 1024);
                cameraIntents.add(galleryIntent4);
                break;
            default:
                final File cacheDir = fragment.getActivity().getExternalCacheDir();
                if ((cacheDir == null) || !cacheDir.exists())
                {
                    return null;
                }
                final Uri uriCache = Uri.fromFile(new File(cacheDir, ResourceUtils.getString(R.string.photo_tmp).replace("%s", UUID.randomUUID().toString())));
                final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                final List<ResolveInfo> listCam = fragment.getActivity().getPackageManager().queryIntentActivities(captureIntent, 0);
                for (final ResolveInfo res : listCam)
                {
                    final String packageName = res.activityInfo.packageName;
                    final Intent intent = new Intent(captureIntent);
                    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    intent.setPackage(packageName);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCache);
                    cameraIntents.add(intent);
                }
                final Intent galleryIntent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryIntent2.setType("image/* video/*");
                galleryIntent2.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long) 30 * 1024 * 1024);
                cameraIntents.add(galleryIntent2);
                final Intent captureIntentVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                final List<ResolveInfo> listCamVideo = fragment.getActivity().getPackageManager().queryIntentActivities(captureIntentVideo, 0);
                for (final ResolveInfo res : listCamVideo)
                {
                    final String packageName = res.activityInfo.packageName;
                    final Intent intent = new Intent(captureIntentVideo);
                    intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    intent.setPackage(packageName);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCache);
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
                    cameraIntents.add(intent);
                }
                // By default the gallery pick is the main intent, and the camera, gallery and
                // video intents are offered next to it. The same cache uri is shared by photo and
                // video capture.
                final Intent chooserIntent = Intent.createChooser(galleryIntent2, ResourceUtils.getString(R.string.image_picker_title));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
                fragment.startActivityForResult(chooserIntent, requestRef);
                return uriCache;
        }
        // Every case except default ends here and starts the first intent directly. An empty list
        // throws IndexOutOfBoundsException.
        fragment.startActivityForResult(cameraIntents.get(0), requestRef);
        return uri;
    }

}// AppUtils class
