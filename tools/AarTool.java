/*
 * Build step run by Maven (exec-maven-plugin) before compiling: unpacks the Android libraries
 * (AARs) that Maven resolves but cannot put on a class path, and makes R with aapt.
 *
 * Arguments: --main=AARS --test=AARS --framework=framework-res.apk --packages=a:b
 * (AARS as Maven's build-classpath writes them). Main AARs go into target/classes and give aapt
 * their res/ and package; test-only AARs go into target/test-classes.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads --name=value options, unpacks each main and test AAR, gathers resource directories and
 * package names from the main ones, then runs aapt once to write R sources and
 * target/resources.ap_. unpack keeps each AAR's contents under target/aar and copies its jar
 * classes into a classes directory through extract. aapt runs only after every main AAR is
 * unpacked, because their res/ paths and manifest packages become its -S and --extra-packages
 * arguments. A nonzero aapt exit ends the build with an exception.
 */
public class AarTool {
    /**
     * Matches manifest text instead of parsing XML, and only the first match is used.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            // substring(2, eq) drops the leading two characters, so "--main=a.aar" gives key
            // "main" and value "a.aar". An argument without '=' makes eq -1 and throws.
            options.put(arg.substring(2, eq), arg.substring(eq + 1));
        }
        List<String> resDirs = new ArrayList<>();
        // The app's own resources come first in the -S list, and AAR directories follow in
        // argument order.
        resDirs.add("src/main/res");
        Set<String> packages = new LinkedHashSet<>();
        // A missing --packages gives null here and throws. Empty pieces from "a::b" are skipped,
        // and the set keeps first-seen order without duplicates.
        for (String p : options.get("packages").split(":")) {
            if (!p.isEmpty()) packages.add(p);
        }
        for (String aar : split(options.get("main"))) {
            Path dir = unpack(aar, Paths.get("target/classes"));
            Path res = dir.resolve("res");
            // An empty res directory is not passed to aapt.
            if (Files.isDirectory(res) && res.toFile().list().length > 0) {
                resDirs.add(res.toString());
            }
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                Matcher m = PACKAGE.matcher(new String(Files.readAllBytes(manifest), "UTF-8"));
                if (m.find()) packages.add(m.group(1));
            }
        }
        // Test AARs add neither resources nor packages to the aapt call.
        for (String aar : split(options.get("test"))) {
            unpack(aar, Paths.get("target/test-classes"));
        }
        Files.createDirectories(Paths.get("target/generated-sources/r"));
        List<String> cmd = new ArrayList<>();
        // With -m, aapt writes R.java under package subdirectories of the -J path.
        String[] fixed = {"aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", "src/main/AndroidManifest.xml", "-I", options.get("framework"), "-m",
                "-J", "target/generated-sources/r", "-F", "target/resources.ap_"};
        for (String s : fixed) cmd.add(s);
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        if (new File("src/main/assets").isDirectory()) {
            cmd.add("-A");
            cmd.add("src/main/assets");
        }
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        Process process = new ProcessBuilder(cmd).inheritIO().start();
        int code = process.waitFor();
        if (code != 0) {
            throw new IllegalStateException("aapt failed with exit code " + code);
        }
    }

    /**
     * Splits on the platform path separator and keeps only .aar entries, so plain jars in the list
     * are ignored. Null gives an empty list.
     */
    private static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        if (list == null) return out;
        for (String s : list.split(File.pathSeparator)) {
            if (s.endsWith(".aar")) out.add(s);
        }
        return out;
    }

    /** Unzips one AAR under target/aar/ and copies its classes into classesDir. */
    private static Path unpack(String aar, Path classesDir) throws IOException {
        // The last group segment keeps apart AARs of one name (android.arch.core:runtime and
        // android.arch.lifecycle:runtime are both runtime-1.1.1.aar).
        File file = new File(aar);
        // For .../android/arch/core/runtime/1.1.1/runtime-1.1.1.aar this gives
        // "core-runtime-1.1.1".
        String name = file.getParentFile().getParentFile().getParentFile().getName() + "-"
                + file.getName().replaceAll("\\.aar$", "");
        Path dir = Paths.get("target/aar", name);
        // An existing directory counts as already unpacked, so a changed AAR of the same name is
        // not extracted again while target/aar remains.
        if (!Files.isDirectory(dir)) {
            extract(new File(aar), dir);
        }
        Path classes = dir.resolve("classes.jar");
        // Classes are copied on every run, even for an AAR unpacked earlier. A later jar
        // overwrites files at the same path.
        if (Files.exists(classes)) extract(classes.toFile(), classesDir);
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
            for (File jar : libs.toFile().listFiles()) {
                if (jar.getName().endsWith(".jar")) extract(jar, classesDir);
            }
        }
        return dir;
    }

    private static void extract(File zip, Path to) throws IOException {
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : java.util.Collections.list(file.entries())) {
                // META-INF entries are never copied.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Normalizing before the startsWith check skips entries whose names climb out of
                // the target, such as "../x".
                Path target = to.resolve(entry.getName()).normalize();
                if (!target.startsWith(to)) continue;
                Files.createDirectories(target.getParent());
                try (InputStream in = file.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
