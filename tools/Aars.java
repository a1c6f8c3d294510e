/*
 * Unpacks each AAR named in a path-separated list file under the build folder, copies the class
 * files from its embedded jars into the classes output and collects its top-level res folders. A
 * main run then calls aapt on the app's resources plus those folders. A test run writes a
 * properties file that points at the resources.ap_ from the main run, so the main run must come
 * first.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build helper (run by maven-antrun-plugin): Maven puts no AAR on a class path, so this unpacks the
 * AARs that maven-dependency-plugin listed, puts their classes into the output folder and, for the
 * main build, runs aapt over the app's and the libraries' resources (R.java and the resource apk).
 * Usage: Aars main|test BASEDIR BUILDDIR [AAPT FRAMEWORK_RES]
 */
public class Aars {
    /**
     * Colon-separated packages for which aapt also generates R classes, passed via
     * --extra-packages.
     */
    static final String EXTRA_PACKAGES = "android.support.v7.appcompat:android.support.compat:"
            + "android.support.mediacompat:android.support.coordinatorlayout:android.support.v7.cardview";

    public static void main(String[] args) throws Exception {
        boolean main = args[0].equals("main");
        Path base = Path.of(args[1]);
        Path target = Path.of(args[2]);
        Path classes = target.resolve(main ? "classes" : "test-classes");
        // A test run reads aars-main.txt to skip the AARs that the main run already unpacked, so
        // that file must exist.
        List<String> skip = main ? List.of() : readList(target.resolve("aars-main.txt"));
        List<String> aars = readList(target.resolve(main ? "aars-main.txt" : "aars-test.txt"));
        List<Path> resDirs = new ArrayList<>();
        int n = 0;
        for (String aar : aars) {
            if (skip.contains(aar)) continue;
            // Each AAR that is unpacked gets the next number, giving aars/main/0, aars/main/1 and
            // so on. Skipped AARs take no number, so files with the same name in different AARs
            // never meet.
            Path dir = target.resolve("aars").resolve(args[0]).resolve(String.valueOf(n++));
            unzip(new File(aar), dir);
            try (var files = Files.walk(dir)) {
                // The walk is recursive, so every jar anywhere in the AAR is used. A later jar
                // overwrites a class file of the same name from an earlier one.
                for (Path jar : files.filter(p -> p.toString().endsWith(".jar")).toList()) {
                    unzipClasses(jar.toFile(), classes);
                }
            }
            Path res = dir.resolve("res");
            // Res folders keep list order, which becomes the order of the -S arguments.
            if (Files.isDirectory(res)) resDirs.add(res);
        }
        if (main) {
            aapt(base, target, args[3], args[4], resDirs);
        } else {
            Path config = classes.resolve("com/android/tools/test_config.properties");
            Files.createDirectories(config.getParent());
            Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                    + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                    + "android_custom_package=buba.electric.mobileelectrician\n");
        }
    }

    static List<String> readList(Path file) throws IOException {
        List<String> list = new ArrayList<>();
        // Trimming drops a trailing newline, and empty pieces are skipped. An empty file gives an
        // empty list.
        for (String s : Files.readString(file).trim().split(File.pathSeparator)) {
            if (!s.isEmpty()) list.add(s);
        }
        return list;
    }

    static void aapt(Path base, Path target, String aapt, String framework, List<Path> resDirs) throws Exception {
        Path r = target.resolve("generated-sources/r");
        Files.createDirectories(r);
        // -m puts R.java in package folders under -J. --auto-add-overlay lets the library -S
        // folders add resources that src/main/res lacks.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", framework,
                "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        // Assets are passed only when the folder exists.
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        cmd.addAll(List.of("-J", r.toString(), "--extra-packages", EXTRA_PACKAGES,
                "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's output to the build log, and a non-zero exit code fails the
        // build.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    static void unzip(File zip, Path dir) throws IOException {
        try (ZipFile z = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                // Normalizing and then checking the prefix drops any entry that would land outside
                // dir. For example, "../x" resolves to a sibling of dir and is skipped.
                Path out = dir.resolve(entry.getName()).normalize();
                if (!out.startsWith(dir)) continue;
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    try (InputStream in = z.getInputStream(entry)) {
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    static void unzipClasses(File jar, Path dir) throws IOException {
        try (ZipFile z = new ZipFile(jar)) {
            for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                // META-INF entries from the different jars are not copied into the classes folder.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                Path out = dir.resolve(entry.getName()).normalize();
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                try (InputStream in = z.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
