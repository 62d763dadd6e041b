package obvetra.application.evvolin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Entries are named relative to the zipped directory, and unzip skips entries that resolve outside
 * the target directory.
 */
public class ZipUtils {
    /**
     * A 2 KiB copy buffer; the deflate level is 8 on the 0–9 scale.
     */
    private static final int BUFFER_SIZE = 2 * 1024;
    private static final int COMPRESSION_LEVEL = 8;
    private static String TAG = ZipUtils.class.getSimpleName();

    /**
     * 파일이나 디렉토리를 ZIP 압축한다.
     *
     * @param sourcePath 압축할 파일 또는 디렉토리
     * @param output     압축파일이름
     * @throws Exception
     */
    public static void zip(String sourcePath, String output) throws Exception {
        File sourceFile = new File(sourcePath);
        if (!sourceFile.isFile() && !sourceFile.isDirectory()) {
            throw new Exception("sourcePath value is null!");
        }
        if (output == null) {
            throw new Exception("output value is null!");
        }
        // The extension check ignores case, so "backup.ZIP" is accepted.
        if (!output.toLowerCase().endsWith(".zip")) {
            throw new Exception("output value must end with '.zip'");
        }

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        ZipOutputStream zos = null;
        try {
            fos = new FileOutputStream(output);
            bos = new BufferedOutputStream(fos);
            zos = new ZipOutputStream(bos);
            zos.setLevel(COMPRESSION_LEVEL);

            zipEntry(sourceFile, sourcePath, zos);

            zos.finish();
        } finally {
            if (zos != null) zos.close();
            if (bos != null) bos.close();
            if (fos != null) fos.close();
        }
    }

    /**
     * zip entry 단위 처리
     *
     * @param sourceFile 대상 파일
     * @param sourcePath 대상 파일의 파일 경로 (절대 경로 전체)
     * @param zos        압축 파일 스트림
     * @throws Exception
     */
    private static void zipEntry(File sourceFile, String sourcePath, ZipOutputStream zos) throws Exception {

        // Only files get entries, so empty directories are not stored.
        if (sourceFile.isDirectory()) {
            File[] files = sourceFile.listFiles();
            for (int i = 0; i < files.length; i++) {
                zipEntry(files[i], sourcePath, zos);
            }
        } else {
            BufferedInputStream bis = null;
            try {
                String sFilePath = sourceFile.getPath();
                // The source path and one separator are stripped. Example: source "/data/x" and
                // file "/data/x/a/b.txt" give "a/b.txt".
                String zipEntryName = sFilePath.substring(sourcePath.length() + 1, sFilePath.length());

                bis = new BufferedInputStream(new FileInputStream(sourceFile));

                ZipEntry zentry = new ZipEntry(zipEntryName);
                // The entry keeps the file's modification time.
                zentry.setTime(sourceFile.lastModified());
                zos.putNextEntry(zentry);

                byte[] buffer = new byte[BUFFER_SIZE];
                int cnt = 0;
                while ((cnt = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    zos.write(buffer, 0, cnt);
                }
                zos.closeEntry();
            } finally {
                if (bis != null) bis.close();
            }
        }
    }

    /**
     * ZIP 파일의 압축을 푼다.
     *
     * @param zipFile      대상 zip 파일
     * @param targetDir    압축을 풀 디렉토리
     * @param isLowerCase  엔트리 이름을 소문자로 바꿀지 여부
     * @throws Exception
     */
    public static void unzip(String zipFile, String targetDir, boolean isLowerCase) throws Exception {
        FileInputStream fis = null;
        ZipInputStream zis = null;
        ZipEntry zentry = null;
        try {
            fis = new FileInputStream(zipFile);
            zis = new ZipInputStream(fis);

            // Entries resolving outside this root are skipped
            String targetRoot = new File(targetDir != null ? targetDir : "").getCanonicalPath();
            // The trailing separator stops a sibling such as "/out2" from passing the prefix test
            // for "/out".
            if (!targetRoot.endsWith(File.separator)) {
                targetRoot += File.separator;
            }

            while ((zentry = zis.getNextEntry()) != null) {
                String fileNameToUnzip = zentry.getName();
                // Lowercasing happens before the containment check, so the check applies to the
                // name that is actually written.
                if (isLowerCase) {
                    fileNameToUnzip = fileNameToUnzip.toLowerCase();
                }

                File targetFile = new File(targetDir, fileNameToUnzip);
                // Canonical paths resolve ".." and symbolic links before the comparison.
                if (!targetFile.getCanonicalPath().startsWith(targetRoot)) {
                    continue;
                }

                if (zentry.isDirectory()) {
                    //디렉토리 생성
                    File new_path = new File(targetFile.getAbsolutePath());
                    new_path.mkdirs();
                } else {
                    //파일 생성
                    File new_parentPath = new File(targetFile.getParent());
                    new_parentPath.mkdirs();
                    unzipEntry(zis, targetFile);
                }
            }
        } finally {
            if (zis != null) zis.close();
            if (fis != null) fis.close();
        }
    }

    /**
     * zip 파일의  엔트리의 압축을 푼다.
     *
     * @param zis        대상 zip 스트림
     * @param targetFile 압축푼 파일을 생성
     * @throws Exception
     */
    protected static File unzipEntry(ZipInputStream zis, File targetFile) throws Exception {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(targetFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            int len = 0;
            while ((len = zis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        } finally {
            if (fos != null) fos.close();
        }

        return targetFile;
    }
}
