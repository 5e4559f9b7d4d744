/*
 * Substituto pequeno do androidx.core (FileProvider), que não é servido nos registros daqui.
 * Serve por content:// os arquivos das pastas listadas no meta-data
 * android.support.FILE_PROVIDER_PATHS do provider (cache-path e files-path), para leitura e escrita.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * In this stub the provider reads the path XML again on every call and does not check that it is
 * unexported and grants URI permissions; androidx caches the roots and throws SecurityException on
 * a wrong declaration.
 */
public class FileProvider extends ContentProvider {

    private static final String META_DATA = "android.support.FILE_PROVIDER_PATHS";

    /** O content:// que aponta para o arquivo, que precisa estar numa das pastas declaradas. */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String caminho = canonico(file);
        for (Map.Entry<String, File> raiz : raizes(context, authority).entrySet()) {
            String base = canonico(raiz.getValue());
            // Takes the first root that contains the file in declaration order; androidx picks the
            // most specific root.
            if (caminho.startsWith(base + File.separator)) {
                return new Uri.Builder().scheme("content").authority(authority)
                        .appendPath(raiz.getKey())
                        .appendEncodedPath(Uri.encode(caminho.substring(base.length() + 1), "/"))
                        .build();
            }
        }
        throw new IllegalArgumentException("Pasta não configurada no FileProvider: " + file);
    }

    /** Nome da pasta -> pasta, lidos do XML do meta-data do provider. */
    private static Map<String, File> raizes(Context context, String authority) {
        Map<String, File> raizes = new LinkedHashMap<>();
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("Provider desconhecido: " + authority);
        try (XmlResourceParser xml = info.loadXmlMetaData(pm, META_DATA)) {
            if (xml == null) throw new IllegalArgumentException("Sem " + META_DATA);
            int tipo;
            while ((tipo = xml.next()) != XmlResourceParser.END_DOCUMENT) {
                if (tipo != XmlResourceParser.START_TAG) continue;
                // Only cache-path and files-path are recognised here; androidx also reads the
                // external and root path tags.
                File pasta = "cache-path".equals(xml.getName()) ? context.getCacheDir()
                        : "files-path".equals(xml.getName()) ? context.getFilesDir() : null;
                String nome = xml.getAttributeValue(null, "name");
                String caminho = xml.getAttributeValue(null, "path");
                if (pasta != null && nome != null) {
                    raizes.put(nome, caminho == null ? pasta : new File(pasta, caminho));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Não leu " + META_DATA, e);
        }
        return raizes;
    }

    private static String canonico(File f) {
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** O arquivo por trás da URI; recusa o que sai da pasta declarada. */
    private File arquivo(Uri uri) throws FileNotFoundException {
        List<String> partes = uri.getPathSegments();
        File raiz = partes.size() < 2 ? null : raizes(getContext(), uri.getAuthority()).get(partes.get(0));
        if (raiz == null) throw new FileNotFoundException(uri.toString());
        File f = new File(raiz, TextUtils.join("/", partes.subList(1, partes.size())));
        if (!canonico(f).startsWith(canonico(raiz) + File.separator)) throw new FileNotFoundException(uri.toString());
        return f;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A câmera escreve ("w") e a página lê ("r") por aqui. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(arquivo(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String tipo = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return tipo == null ? "application/octet-stream" : tipo;
    }

    /** Nome e tamanho do arquivo, como os seletores de arquivo perguntam. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File f;
        try {
            f = arquivo(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        // The projection is ignored and both columns are always returned, unlike androidx, which
        // returns only the requested ones.
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Sem insert");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Sem update");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            return arquivo(uri).delete() ? 1 : 0;
        } catch (FileNotFoundException e) {
            return 0;
        }
    }
}
