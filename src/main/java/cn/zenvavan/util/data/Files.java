package cn.zenvavan.util.data;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

public final class Files {

    /** 操作系统类型--未知 */
    private final static int OTHER = 0;
    /** 操作系统类型--Windows */
    private final static int WINDOWS = 1;
    /** 操作系统类型--Unix,包括Mac OS X */
    private final static int UNIX = 2;
    /** 操作系统 */
    private final static int OS;

    /**
     * 静态初始化
     */
    static {
        // OS is decided once, at class load, from the lower-cased "os.name". Any failure leaves it
        // OTHER, which makes freeSpaceOS throw. "windows" is tested before the Unix names.
        int os = OTHER;
        try {
            String osName = System.getProperty("os.name").toLowerCase();
            if (osName.indexOf("windows") >= 0) {
                os = WINDOWS;
            } else if ((osName.indexOf("linux") >= 0)
                    || (osName.indexOf("sun os") != -1)
                    || (osName.indexOf("sunos") != -1)
                    || (osName.indexOf("solaris") != -1)
                    || (osName.indexOf("mpe/ix") != -1)
                    || (osName.indexOf("hp-ux") != -1)
                    || (osName.indexOf("aix") != -1)
                    || (osName.indexOf("freebsd") != -1)
                    || (osName.indexOf("irix") != -1)
                    || (osName.indexOf("digital unix") != -1)
                    || (osName.indexOf("unix") != -1)
                    || (osName.indexOf("mac os x") >= 0)) {
                os = UNIX;
            } else {
                os = OTHER;
            }
        } catch (Exception ex) {
            os = OTHER;
        }
        OS = os;
    }

    private Files() {
    }

    /**
     * 拷贝文件
     *
     * @param src 源文件
     * @param des 目标文件
     */
    public static boolean copy(File src, File des) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(src);
            // Opening des creates or truncates it, so a false result can leave a partial or empty
            // copy.
            fos = new FileOutputStream(des);
            // 4 KB copy buffer.
            byte[] buf = new byte[0x1000];
            int n = 0;
            while ((n = fis.read(buf)) > 0) {
                fos.write(buf, 0, n);
            }
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 计算文件或目录大小
     *
     * @param f 文件或者目录
     * @return long 大小
     */
    public static long size(File f) {
        // A missing path counts as 0 bytes. A directory's size is the recursive sum of the lengths
        // of everything inside it.
        if (!f.exists()) {
            return 0;
        }
        if (f.isDirectory()) {
            File[] fs = listFiles(f);
            long r = 0L;
            for (File tf : fs) {
                r += size(tf);
            }
            return (r);
        }
        return f.length();
    }

    /**
     * 在程序结束时，删除指定文件或者目录
     *
     * @param f 指定文件或者目录
     */
    public static void deleteOnExit(File f) {
        if (!f.exists()) {
            return;
        }
        // Registers every file below f and f itself for deletion when the JVM exits normally. A
        // symbolic link is registered itself, not what it points to.
        if (f.isDirectory()) {
            File[] fs = listFiles(f);
            for (File tf : fs) {
                if (tf.isFile() || isLink(tf)) {
                    tf.deleteOnExit();
                } else {
                    deleteOnExit(tf);//递归
                }
            }
        }
        f.deleteOnExit();
    }

    /**
     * 删除文件或者目录
     *
     * @param f 文件或者目录
     */
    public static void delete(File f) {
        if (!f.exists()) {
            return;
        }
        // Contents are removed depth-first before the directory, because File.delete cannot remove
        // a non-empty directory. A symbolic link is removed itself, not what it points to. The
        // results of delete are not checked.
        if (f.isDirectory()) {
            File[] fs = listFiles(f);
            for (File tf : fs) {
                if (tf.isFile() || isLink(tf)) {
                    tf.delete();
                } else {
                    delete(tf);//递归
                }
            }
        }
        f.delete();
    }

    /**
     * 目录的文件列表, 不能列出时(如没有读权限)为空
     */
    private static File[] listFiles(File f) {
        File[] fs = f.listFiles();
        return fs != null ? fs : new File[0];
    }

    /**
     * 是否为符号链接: 在父目录的规范路径下, 其规范路径与绝对路径不同; 不能判断时当作链接
     */
    private static boolean isLink(File f) {
        try {
            File t = new File(f.getAbsoluteFile().getParentFile().getCanonicalFile(), f.getName());
            return !t.getCanonicalFile().equals(t);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * 等待文件出现
     *
     * @param file
     * @param seconds
     */
    public static boolean waitFor(File file, int seconds) {
        // Polls every 100 ms, and ten polls make one tick of p. A missing file returns false after
        // 11 × (seconds + 2) − 1 sleeps, e.g. 2.1 s for seconds = 0. An interrupt is ignored and
        // polling continues.
        int p = 0;
        int i = 0;
        while (!file.exists()) {
            if (i++ >= 10) {
                i = 0;
                if (p++ > seconds) {
                    return false;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            } catch (Exception ex) {
                break;
            }
        }
        return true;
    }

    /**
     * 文件扩展名判断
     *
     * @param filename 字串
     * @param extensions 扩展名数组
     * @return true/false
     */
    public static boolean isExtension(String filename, String[] extensions) {
        // Returns false for a null filename or for null or empty extensions. Extensions must
        // include the dot and match case exactly: "a.TXT" matches ".TXT" but not "txt".
        if ((filename == null) || (extensions == null) || (extensions.length <= 0)) {
            return false;
        }
        String fileExt = getExtension(filename);
        for (String extension : extensions) {
            if (fileExt.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 取扩展名
     *
     * @param file File
     */
    public static String getExtension(File file) {
        String name = file.getName();
        // The extension keeps its dot: "a.tar.gz" gives ".gz". A name with no dot gives "".
        int i = name.lastIndexOf('.');
        if (i < 0) {
            return ("");
        }
        return (name.substring(i));
    }

    /**
     * 取扩展名
     *
     * @param file String
     */
    public static String getExtension(String file) {
        int i = file.lastIndexOf('.');
        if (i < 0) {
            return ("");
        }
        return (file.substring(i));
    }

    /**
     * 取不带扩展名的名称
     *
     * @param file
     * @return String
     */
    public static String getNameUnincudeExt(File file) {
        String name = file.getName();
        // "a.tar.gz" gives "a.tar", and ".cfg" gives "".
        int i = name.lastIndexOf('.');
        if (i < 0) {
            return (name);
        }
        return (name.substring(0, i));
    }

    /**
     * 读取文件
     *
     * @param f File
     * @return byte[]
     */
    public static byte[] readFile(File f) {
        System.out.println("readFile file:" + f);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            // The buffer is sized from f.length() up front. A read with zero length left returns
            // 0, which ends the loop once the buffer is full. Any failure returns null.
            int len = (int) f.length();
            byte[] buf = new byte[len];
            int n = 0;
            int all = 0;
            while ((n = fis.read(buf, all, len - all)) > 0) {
                all += n;
            }
            return buf;
        } catch (Exception e) {
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    ;
                }
            }
        }
    }

    /**
     * 读取文件
     *
     * @param f 文件全路径名
     * @return byte[]
     */
    public static byte[] readFile(String f) {
        return (readFile(new File(f)));
    }

    /**
     * 读取资源
     *
     * @param c
     * @param name
     * @return
     */
    public static byte[] readFile(Class<?> c, String name) {
        InputStream ins = null;
        try {
            // The resource name resolves relative to c's package unless it starts with "/". A
            // missing resource makes the read fail, so the method returns null.
            ins = c.getResourceAsStream(name);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            int n = 0;
            while ((n = ins.read()) >= 0) {
                baos.write(n);
            }
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (Exception ex) {
                    ;
                }
            }
        }
    }

    /**
     * 读取文件
     */
    public static String readFile(File file, String charSetName) {
        return (getString(readFile(file), charSetName));
    }

    public static String readFile(String file, String charSetName) {
        return (getString(readFile(new File(file)), charSetName));
    }

    public static String readFile(Class<?> c, String name, String charSetName) {
        return (getString(readFile(c, name), charSetName));
    }

    private static String getString(byte[] data, String charSetName) {
        // A failed read stays null. A null charset means the platform default.
        if (data == null) {
            return (null);
        }
        try {
            return (charSetName == null ? new String(data) : new String(data, charSetName));
        } catch (UnsupportedEncodingException ex) {
            return (null);
        }
    }

    /**
     * 写文件
     *
     * @param file
     * @param bs
     */
    public static void writeFile(File file, byte[] bs) {
        System.out.println("writeFile file:" + file + ",data length is " + (bs == null ? null : bs.length));
        // bs must be non-null, since its length is taken for a full write.
        writeFile(file, bs, 0, bs.length);
    }

    public static void writeFile(String file, byte[] bs) {
        writeFile(new File(file), bs);
    }

    /**
     * 写文件
     *
     * @param file
     * @param bs
     * @param pos
     * @param len
     */
    public static void writeFile(File file, byte[] bs, int pos, int len) {
        FileOutputStream fos = null;
        try {
            // Missing parent directories are created first. A bare file name has no parent and
            // resolves against the working directory. Errors are printed, not thrown, so callers
            // cannot tell whether the write succeeded.
            File parent = file.getParentFile();
            if (parent == null) {
                System.err.println(file);
            }
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            fos = new FileOutputStream(file);
            fos.write(bs, pos, len);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                ;
            }
        }
    }

    /**
     * 写文件
     */
    public static void writeFile(File file, String s, String charSetName) {
        try {
            // With an unsupported charset nothing is written, and no error is reported.
            byte[] data = charSetName == null ? s.getBytes() : s.getBytes(charSetName);
            writeFile(file, data);
        } catch (UnsupportedEncodingException e) {
        }
    }

    public static void writeFile(String file, String s, String charSetName) {
        writeFile(new File(file), s, charSetName);
    }

    /**
     * @param file
     * @param s
     * @param charSetName
     * @param force 如果文件存在，是否写入
     */
    public static void writeFile(String file, String s, String charSetName, boolean force) {
        File f = new File(file);
        // With force false, an existing file is left untouched.
        if (!force && f.exists()) {
            return;
        }
        writeFile(f, s, charSetName);
    }
    /**
     * Characters rejected by repairFileName and checkFileName. Backslash is not among them.
     */
    static final String FILE_NO = "\"'/?*<>|:";

    /**
     * 修整文件（目录名），使Windows操作系统可以使用。 如果文件或目录名存在"\"'/?*<>|:"特殊字符，则换成rc
     *
     * @param s 　要修整的名字（名字中不能带路径）
     * @param rc
     * @return String
     */
    public static String repairFileName(String s, char rc) {
        // Replacement is one-for-one, so the length is kept: "a:b?c" with '_' gives "a_b_c".
        StringBuilder sb = new StringBuilder();
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (FILE_NO.indexOf(c) >= 0) {
                sb.append(rc);
            } else {
                sb.append(c);
            }
        }
        return (sb.toString());
    }

    /**
     * Returns the index of the first forbidden character, or -1.
     */
    public static int checkFileName(String s) {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (FILE_NO.indexOf(c) >= 0) {
                return (i);
            }
        }
        return (-1);
    }

    /**
     * 读取属性文件
     *
     * @param f File
     * @return Properties
     */
    public static Properties readProperties(File f) {
        // A read or parse failure returns whatever was loaded so far, possibly an empty
        // Properties, never null.
        Properties p = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            p.load(fis);
        } catch (Exception e) {
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
            }
        }
        return (p);
    }

    /**
     * 取目录（文件）的短路径
     *
     * @param s 文件路径
     * @return String 短路径
     */
    public static String getShortFilePath(String s) {
        s = s.replace('\\', '/');
        int is = s.indexOf("/");
        if (is < 0) {
            return (s);
        }
        int ie = s.lastIndexOf("/");
        if ((ie < 0) || (is >= ie)) {
            return (s);
        }
        // Keeps the first segment and the last name, e.g. "c:\a\b\c.txt" gives "c:/…/c.txt". A
        // path with a single separator comes back unchanged.
        return (s.substring(0, is + 1) + "…" + s.substring(ie));
    }

    public static String getShortFilePath(File f) {
        return getShortFilePath(f.getPath());
    }

    /**
     * 执行命令 返回输入流
     *
     * @param params 执行参数和命令
     * @return BufferedReader
     * @throws IOException
     */
    private static BufferedReader openProcessStream(String[] params) throws IOException {
        // Only the process's standard output is read.
        Process proc = Runtime.getRuntime().exec(params);
        return new BufferedReader(new InputStreamReader(proc.getInputStream()));
    }

    /**
     * Returns the free space on a drive or volume. 获取磁盘空闲空间.
     * <p>
     * This method returns the amount of free disk space left on the specified
     * directory. If the free space cannot be obtained then an IOException
     * is thrown.
     * <p>
     * This method requires various correct platform-specific native programs on
     * the system path to access the free space data: for Windows, 'dir'; for
     * Unix, 'df'
     *
     * @param path the drive or volume to check e.g. "c" or "c:/home"
     * @return the amount of free disk space in bytes
     * @throws IllegalArgumentException if the object is null
     * @throws IOException if an error occurs when finding the free space
     */
    public static long freeSpaceOS(String path) throws IOException {
        if (path == null) {
            throw new IllegalArgumentException("Path must not be empty");
        }
        // OTHER and the default case both throw IllegalStateException, not IOException.
        switch (OS) {
            case UNIX:
                return freeSpaceUnix(path, true) * K;
            case WINDOWS:
                return freeSpaceWindows(path);
            case OTHER:
                throw new IllegalStateException("Unsupported operating system");
            default:
                throw new IllegalStateException("Exception caught when determining operating system");
        }
    }

    /**
     * Find free space on the Windows platform using the 'dir' command.
     *
     * @param path the path to get free space for, not null, not empty on
     * Windows
     * @return the amount of free disk space in bytes
     * @throws IOException if an error occurs
     */
    private static long freeSpaceWindows(String path) throws IOException {
        // build and run the 'dir' command
        if (path.length() > 2 && path.charAt(1) == ':') {
            // "c:/home" becomes "c:", so dir reports on the whole drive.
            path = path.substring(0, 2);
        }
        String[] cmdAttrbs = {"cmd.exe", "/C", "dir /-c " + path};

        // read in the output of the command to an ArrayList
        BufferedReader in = null;
        String line = null;
        ArrayList<String> lines = new ArrayList<String>();
        try {
            in = openProcessStream(cmdAttrbs);
            line = in.readLine();
            while (line != null) {
                line = line.toLowerCase().trim();
                lines.add(line);
                line = in.readLine();
            }

        } finally {
            in.close();
        }

        // now find the "bytes free" line from the bottom
        if (lines.size() == 0) {
            throw new IOException(
                    "Command line 'dir /c' did not return any info "
                    + "for command '" + cmdAttrbs[2] + "'");
        }

        long bytes = -1;
        // Scans upward from the last line to the last non-empty one, where dir prints its
        // free-space summary. Index 0 is never examined.
        int i = lines.size() - 1;
        int bytesStart = 0;
        int bytesEnd = 0;
        while (i > 0) {
            line = lines.get(i);
            if (line.length() > 0) {
                // Finds the last digit from the right, then extends left over digits, ',' and '.'.
                // For example, "2 dir(s)  1,234,567 bytes free" gives "1,234,567", which parses to
                // 1234567.
                int j = line.length() - 1;
                while (j >= 0) {
                    char c = line.charAt(j);
                    if (Character.isDigit(c)) {
                        bytesEnd = j + 1;
                        break;
                    }
                    j--;
                }
                while (j >= 0) {
                    char c = line.charAt(j);
                    if (!Character.isDigit(c) && c != ',' && c != '.') {
                        bytesStart = j + 1;
                        break;
                    }
                    j--;
                }
                break;
            }
            i--;
        }

        StringBuffer buf = new StringBuffer(line.substring(bytesStart, bytesEnd));
        for (int k = 0; k < buf.length(); k++) {
            if (buf.charAt(k) == ',' || buf.charAt(k) == '.') {
                // k-- recovers the index shifted by the deletion, so adjacent separators are all
                // removed.
                buf.deleteCharAt(k--);
            }
        }
        bytes = Long.parseLong(buf.toString());
        return bytes;
    }

    /**
     * Find free space on the Unix platform using the 'df' command.
     *
     * @param path the path to get free space for, not null, not empty on Unix
     * @param kb whether to normalize to kilobytes
     * @return the amount of free disk space as reported by 'df'
     * @throws IOException if an error occurs
     */
    private static long freeSpaceUnix(String path, boolean kb) throws IOException {
        // The empty path is rejected here; freeSpaceOS has already rejected null.
        if (path.length() == 0) {
            throw new IllegalArgumentException("Path must not be empty");
        }

        // build and run the 'df' command
        String[] cmdAttribs = (kb
                ? new String[]{"df", "-k", path}
                : new String[]{"df", path});

        // read the first lines of the command output
        long bytes = -1;
        BufferedReader in = null;
        try {
            in = openProcessStream(cmdAttribs);
            String line1 = in.readLine();
            String line2 = in.readLine();
            String line3 = in.readLine();

            // extract the line we need from it
            if (line2 == null) {
                throw new IOException("Command line 'df' did not return info as expected "
                        + "for path '" + path + "'- response on first line was '" + line1 + "'");
            }
            line2 = line2.trim();

            //  Filesystem           1K-blocks      Used Available Use% Mounted on
            //  /dev/hda6              5936228   5136880    507252  92% /home
            // or
            //  Filesystem
            //  /dev/sda7            147744  40095    107649  28% /tmp
            StringTokenizer tok = new StringTokenizer(line2, " ");
            // A single token means the filesystem name wrapped onto its own line. The numbers are
            // then on line3 with no name column, so no name token is skipped in that branch.
            if (tok.countTokens() < 4) {
                // could be long Filesystem, thus data on next line
                if (tok.countTokens() == 1 && line3 != null) {
                    line3 = line3.trim();
                    tok = new StringTokenizer(line3, " ");
                } else {
                    throw new IOException("Command line 'df' did not return data as expected "
                            + "for path '" + path + "'- check path is valid");
                }
            } else {
                tok.nextToken(); // Ignore Filesystem
            }
            tok.nextToken(); // Ignore 1K-blocks
            tok.nextToken(); // Ignore Used
            // Available column of the usual df layout: in kilobytes when kb is true, else in
            // whatever block unit df prints, not necessarily bytes.
            String freeSpace = tok.nextToken();
            try {
                bytes = Long.parseLong(freeSpace);
            } catch (NumberFormatException ex) {
                throw new IOException("Command line 'df' did not return numeric data as expected "
                        + "for path '" + path + "'- check path is valid");
            }
        } finally {
            in.close();
        }

        if (bytes < 0) {
            throw new IOException("Command line 'df' did not find free space in response "
                    + "for path '" + path + "'- check path is valid");
        }
        return bytes;
    }

    /**
     * 转换字节大小 B-K-M-G
     *
     * @param size
     * @return
     */
    public static String size2str(long size) {
        // Thresholds are strict and the division truncates: 1024 gives "1024B", 1536 gives "1K",
        // and 3 × 1024 × 1024 + 1 gives "3M".
        String t = "B";
        long r = size;
        if (size > G) {
            r = size / G;
            t = "G";
        } else if (size > M) {
            r = size / M;
            t = "M";
        } else if (size > K) {
            r = size / K;
            t = "K";
        }
        return (r + t);
    }
    private static final long K = 1024L;
    private static final long M = K * 1024L;
    private static final long G = M * 1024L;

    public static String getFile(String baseDir, String name) {
        if (name == null) {
            return (null);
        }
        // A drive-letter name such as "d:x" is returned as is. A leading "/" is absolute except on
        // Windows, where it keeps baseDir's drive: baseDir "c:/app" with "/etc" gives "c:/etc".
        // Anything else is joined as baseDir + "/" + name.
        if (name.length() >= 2 && name.charAt(1) == ':') {
            return (name);
        }
        if (name.startsWith("/")) {
            if (OS != WINDOWS) {
                return (name);
            }
            return (baseDir.substring(0, 2) + name);
        }
        return (baseDir + "/" + name);
    }

    /**
     * The first existing candidate wins, in dirs order. Its canonical path is returned, falling
     * back to the absolute path; null if none exists.
     */
    public static String findFile(String name, String[] dirs) {
        for (String d : dirs) {
            String f = getFile(d, name);
            if (f == null) {
                continue;
            }
            File file = new File(f);
            if (!file.exists()) {
                continue;
            }
            try {
                return (file.getCanonicalPath());
            } catch (IOException e) {
                return (file.getAbsolutePath());
            }
        }
        return (null);
    }

    public static String getFullPath(String src) {
        File f = new File(src);
        try {
            return (f.getCanonicalPath());
        } catch (IOException e) {
            return (f.getAbsolutePath());
        }

    }

    public static File checkFile(String src) {
        File f = new File(src);
        if (!f.exists()) {
            throw new RuntimeException("文件" + src + "不存在！");
        }
        if (!f.isFile()) {
            throw new RuntimeException("文件" + src + "不是有效的文件！");
        }
        return (f);
    }

    public static File checkDir(String src) {
        File f = new File(src);
        if (!f.exists()) {
            throw new RuntimeException("文件" + src + "不存在！");
        }
        if (!f.isDirectory()) {
            throw new RuntimeException("文件" + src + "不是有效的目录！");
        }
        return (f);
    }

    public static String getFileName(String name) {
        // Accepts either separator: "a\b/c.txt" gives "c.txt".
        name = name.replace('\\', '/');
        int i = name.lastIndexOf('/');
        if (i < 0) {
            return (name);
        }
        return (name.substring(i + 1));
    }

    public static File sureEmptyDir(String dir) {
        File f = new File(dir);
        // Existing contents are deleted before the directory is recreated.
        delete(f);
        f.mkdirs();
        return (f);
    }

    public static boolean renameTo(String fs, String fto) {
        File f = new File(fs);
        File to = new File(fto);
        // The target is deleted first, so if the rename then fails, the old target is already
        // gone.
        to.delete();
        return (f.renameTo(to));
    }

    public static String getRelativePath(String base, String to) {
        // The literal "\\\\" is two backslashes; each such pair collapses into one '/' before
        // single backslashes are converted.
        base = base.replace("\\\\", "/");
        to = to.replace("\\\\", "/");
        base = base.replace("\\", "/");
        to = to.replace("\\", "/");
        String[] bss = base.split("/");
        String[] tss = to.split("/");

        // pre counts the leading segments both paths share. The last base segment is treated as a
        // file name, so one "../" is added per remaining base directory. For example, base
        // "a/b/x.txt" and to "a/c/y.txt" give "../c/y.txt".
        int pre = 0;
        for (; pre < bss.length && pre < tss.length && bss[pre].equals(tss[pre]); pre++) {
        }

        StringBuilder sb = new StringBuilder();
        for (int i = pre; i < bss.length - 1; i++) {
            sb.append("../");
        }
        for (int i = pre; i < tss.length - 1; i++) {
            sb.append(tss[i] + "/");
        }
        sb.append(tss[tss.length - 1]);

        return (sb.toString());
    }
  
	public static HashMap<String, byte[]> readFiles(
							File f,int preLen,HashMap<String, byte[]> map){
		if(map==null)map=new HashMap<String, byte[]>();
		if(f.isDirectory()){
			for(File t:listFiles(f))
			readFiles(t,preLen,map);
			return(map);
		}
		// The key is the path with its first preLen characters cut off, so preLen should match the
		// root prefix length. Unreadable files map to null.
		map.put(f.getPath().substring(preLen),readFile(f));
		return(map);
	}

    public static HashMap<String, byte[]> read(File f, HashMap<String, byte[]> r, String name) {
        if (r == null) {
            r = new HashMap<String, byte[]>();
        }
        String fname = f.getName();
        // Hidden and dot-named entries are skipped, f itself included. Keys are '/'-joined names
        // below the start; pass name "" for a root directory so its own name is left out.
        if (f.isHidden() || fname.startsWith(".")) {
            return (r);
        }
        if (f.isDirectory()) {
            File[] fs = listFiles(f);
            for (File tf : fs) {
                String tn = getFileName(tf.getAbsolutePath());
                String tname = (name.length() > 0) ? name + "/" + tn : tn;
                read(tf, r, tname);
            }
            return (r);
        }
        byte[] data = readFile(f);
        r.put(name, data);
        return (r);
    }

    public static File getCanonicalFile(String s) {
        File f = new File(s);
        try {
            return (f.getCanonicalFile());
        } catch (IOException e) {
            return (f.getAbsoluteFile());
        }
    }

    public static File getCanonicalFile(File f) {
        try {
            return (f.getCanonicalFile());
        } catch (IOException e) {
            return (f.getAbsoluteFile());
        }
    }

    public static byte[] readFile(File f, long pos, int len) {
        try {
            // Reads exactly len bytes starting at pos. Hitting end of file, or any other failure,
            // returns null. The file is closed in every case.
            RandomAccessFile ra = new RandomAccessFile(f, "r");
            try {
                ra.seek(pos);
                byte[] r = new byte[len];
                ra.readFully(r);
                return (r);
            } finally {
                ra.close();
            }
        } catch (Exception e) {
            return (null);
        }
    }

    public static byte[] readFile(String f, long pos, int len) {
        return (readFile(new File(f), pos, len));
    }
}
