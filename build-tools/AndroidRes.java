/*
 * Prepares Android resources for a build from options given as "--name value" pairs. main unpacks
 * AAR archives: their class jars go into the class output dirs, and their values XML is patched
 * for aapt v1. It then merges each library manifest's permissions and application children into
 * the app manifest. Next it collects the quoted @id/ references into a generated ids dir and runs
 * aapt package to produce R.java and a resource APK. Last, it writes a properties file pointing at
 * the merged manifest, the APK, the assets and the package.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build helper (run as a JDK single-file program from exec-maven-plugin):
 *  1. merges the app manifest with the manifests of all unpacked AARs,
 *  2. runs Debian aapt: R.java for the app package + --extra-packages for every AAR package,
 *     and the binary resource APK,
 *  3. writes com/android/tools/test_config.properties for Robolectric (binary resources mode).
 */
public class AndroidRes {
  /**
   * Android attribute namespace, used to read and write android:name on manifest elements.
   */
  static final String A = "http://schemas.android.com/apk/res/android";
  /**
   * Tools namespace: tools:node="remove" makes mergeInto skip an element, and clean strips every
   * attribute in it.
   */
  static final String T = "http://schemas.android.com/tools";

  public static void main(String[] args) throws Exception {
    Map<String, String> o = new HashMap<>();
    // Arguments come in pairs: "--package com.x" becomes key "package". substring(2) drops the
    // first two characters without checking them, and an odd argument count throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < args.length; i += 2) o.put(args[i].substring(2), args[i + 1]);
    String pkg = o.get("package");
    // These options are required: a missing aars, out or gen key makes Paths.get(null) throw
    // NullPointerException.
    Path aars = Paths.get(o.get("aars")), out = Paths.get(o.get("out")), gen = Paths.get(o.get("gen"));
    Files.createDirectories(out);
    Files.createDirectories(gen);

    // unpack AARs: target/aars/<file-name>/..., classes.jar + libs/*.jar contents into the class output dirs
    unpackAars(Paths.get(o.get("aar-files")), aars, Paths.get(o.get("classes")));
    // Test AARs land under out/test-aars, not in aars, so they add no manifest entries, resource
    // dirs or extra packages below.
    if (o.containsKey("test-aar-files"))
      unpackAars(Paths.get(o.get("test-aar-files")), out.resolve("test-aars"), Paths.get(o.get("test-classes")));

    List<Path> libs = new ArrayList<>();
    if (Files.isDirectory(aars)) try (Stream<Path> s = Files.list(aars)) {
      // Sorting fixes the library order, which decides both the order of merged manifest entries
      // and the order of -S dirs given to aapt.
      s.filter(p -> Files.exists(p.resolve("AndroidManifest.xml"))).sorted().forEach(libs::add);
    }

    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Without namespace awareness getLocalName returns null, which would break every tag
    // comparison in this class.
    f.setNamespaceAware(true);
    DocumentBuilder db = f.newDocumentBuilder();
    Document app = db.parse(new File(o.get("manifest")));
    Element appRoot = app.getDocumentElement();
    Element appApp = child(appRoot, "application");
    // A manifest without <application> gets an empty one, so library components have a parent and
    // permissions have an insertion point.
    if (appApp == null) { appApp = app.createElement("application"); appRoot.appendChild(appApp); }

    List<String> resDirs = new ArrayList<>();
    Set<String> extra = new TreeSet<>();
    if (o.containsKey("extra-package")) extra.add(o.get("extra-package"));
    if (o.containsKey("res") && Files.isDirectory(Paths.get(o.get("res")))) resDirs.add(o.get("res"));
    for (Path lib : libs) {
      Document d = db.parse(lib.resolve("AndroidManifest.xml").toFile());
      Element root = d.getDocumentElement();
      String libPkg = root.getAttribute("package");
      Path res = lib.resolve("res");
      // A res dir that exists but is empty counts as no resources and is not passed with -S.
      boolean hasRes = Files.isDirectory(res) && Files.list(res).findAny().isPresent();
      boolean hasRtxt = Files.exists(lib.resolve("R.txt")) && Files.size(lib.resolve("R.txt")) > 0;
      if (hasRes) resDirs.add(res.toString());
      // A library needs R classes in its own package when it has resources or a non-empty R.txt.
      // This is skipped when its package is missing or equals the app package, which
      // --custom-package already covers. The TreeSet drops duplicates and sorts.
      if ((hasRes || hasRtxt) && !libPkg.isEmpty() && !libPkg.equals(pkg)) extra.add(libPkg);
      // merge manifest
      for (Element e : children(root)) {
        String n = e.getLocalName();
        if (n.equals("uses-permission") || n.equals("uses-permission-sdk-23") || n.equals("permission")) {
          // Permissions go before <application> only when no element with the same tag and
          // android:name exists. For example, two libraries both declaring the same permission
          // yield one element.
          if (find(appRoot, n, e.getAttributeNS(A, "name")) == null)
            appRoot.insertBefore(clean(app.importNode(e, true), pkg, libPkg), appApp);
        } else if (n.equals("application")) {
          // Only the children of the library's <application> are merged; attributes on that
          // element itself are not copied.
          for (Element c : children(e)) mergeInto(app, appApp, c, pkg, libPkg);
        }
      }
    }
    Path merged = out.resolve("AndroidManifest.xml");
    Transformer tr = TransformerFactory.newInstance().newTransformer();
    tr.setOutputProperty(OutputKeys.INDENT, "yes");
    // The merged manifest must be on disk before aapt runs, since it is passed with -M and also
    // recorded in the test config.
    tr.transform(new DOMSource(app), new StreamResult(merged.toFile()));

    // aapt (v1) needs ids to exist before "@id/x" is used (aapt2 allows forward references):
    // declare every referenced id in a generated lowest-priority res dir.
    Set<String> ids = new TreeSet<>();
    // Matches quoted references such as "@id/title". "@+id/x" declarations do not match because of
    // the plus sign.
    java.util.regex.Pattern idRef = java.util.regex.Pattern.compile("\"@id/([A-Za-z0-9_.]+)\"");
    for (String r : resDirs) try (Stream<Path> s = Files.walk(Paths.get(r))) {
      // Files in values* dirs are skipped. Ids are gathered across all res dirs, the app's and
      // every library's.
      for (Path xf : s.filter(q -> q.toString().endsWith(".xml") && !q.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
        java.util.regex.Matcher m = idRef.matcher(Files.readString(xf));
        while (m.find()) ids.add(m.group(1));
      }
    }
    // Rewritten on every run, so ids no longer referenced disappear; an empty set still gives a
    // valid empty <resources> file.
    Path idsRes = out.resolve("ids-res");
    Files.createDirectories(idsRes.resolve("values"));
    StringBuilder idx = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    // The regex admits only letters, digits, underscores and dots, so the names need no XML
    // escaping.
    for (String id : ids) idx.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
    Files.writeString(idsRes.resolve("values/aapt1_ids.xml"), idx.append("</resources>\n"));
    resDirs.add(idsRes.toString());

    Path apk = out.resolve("resources.ap_");
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors", "-M", merged.toString(), "-I", o.get("framework"),
        "-J", gen.toString(), "-F", apk.toString(), "--custom-package", pkg));
    for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
    String assets = o.get("assets");
    if (assets != null && Files.isDirectory(Paths.get(assets))) { cmd.add("-A"); cmd.add(assets); }
    // Library packages are joined with colons for --extra-packages.
    if (!extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extra)); }
    System.out.println("[AndroidRes] " + libs.size() + " AARs, " + resDirs.size() + " res dirs, extra packages: " + extra);
    // inheritIO sends aapt's output to this build's console, and waitFor blocks until aapt exits.
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    int rc = p.waitFor();
    if (rc != 0) throw new IllegalStateException("aapt failed (" + rc + "): " + String.join(" ", cmd));

    Path cfg = Paths.get(o.get("test-config"));
    Files.createDirectories(cfg.getParent());
    Properties props = new Properties();
    props.setProperty("android_merged_manifest", merged.toAbsolutePath().toString());
    props.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
    // Assets are recorded only under the same existence check used for -A.
    if (assets != null && Files.isDirectory(Paths.get(assets)))
      props.setProperty("android_merged_assets", Paths.get(assets).toAbsolutePath().toString());
    props.setProperty("android_custom_package", pkg);
    try (OutputStream os = Files.newOutputStream(cfg)) { props.store(os, "generated by AndroidRes.java"); }
  }

  static void unpackAars(Path aarFiles, Path dest, Path classes) throws IOException {
    if (!Files.isDirectory(aarFiles)) return;
    List<Path> files;
    try (Stream<Path> s = Files.list(aarFiles)) { files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    for (Path aar : files) {
      String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
      Path dir = dest.resolve(name);
      Path stamp = dir.resolve(".unpacked");
      // The stamp is written last, so an archive is skipped only after a complete unpack and while
      // the stamp is at least as new as the .aar. A newer .aar unpacks again.
      if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) >= 0) continue;
      // The old dir is not cleared first, so files missing from a newer archive remain.
      unzip(Files.newInputStream(aar), dir, e -> true);
      List<Path> jars = new ArrayList<>();
      if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
      if (Files.isDirectory(dir.resolve("libs")))
        try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
      // All libraries share one classes dir, and a later jar's entry replaces an earlier one with
      // the same path.
      for (Path jar : jars) unzip(Files.newInputStream(jar), classes, e -> !e.startsWith("META-INF/"));
      // Patching happens once per unpack, since skipped archives never reach this line.
      sanitizeValues(dir.resolve("res"));
      Files.write(stamp, new byte[0]);
    }
  }

  /** aapt (v1) compatibility fixes for library values*.xml written for aapt2. */
  static void sanitizeValues(Path res) throws IOException {
    if (!Files.isDirectory(res)) return;
    List<Path> files;
    try (Stream<Path> s = Files.walk(res)) {
      // Takes only .xml files whose parent dir name starts with values, such as values or
      // values-v21.
      files = s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")).collect(Collectors.toList());
    }
    java.util.regex.Pattern attrTag = java.util.regex.Pattern.compile("<attr\\b[^>]*>");
    for (Path f : files) {
      String x = Files.readString(f), y = x;
      // 1. <id name="x"/>  ->  <item type="id" name="x"/>   (aapt: "Found tag id where item is expected")
      y = y.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
      // 2. <attr name="android:foo" format="..."/> inside declare-styleable -> drop format
      //    (aapt: 'Attribute "android:foo" has already been defined')
      java.util.regex.Matcher m = attrTag.matcher(y);
      StringBuilder sb = new StringBuilder();
      while (m.find()) {
        String t = m.group();
        // Applies to every attr tag in the file. For example, <attr name="android:text"
        // format="string"/> loses its format, while attrs without the android: prefix keep theirs.
        if (t.contains("name=\"android:")) t = t.replaceAll("\\sformat=\"[^\"]*\"", "");
        // quoteReplacement stops $ and backslashes in the tag from being read as group references.
        m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(t));
      }
      m.appendTail(sb);
      y = sb.toString();
      // Unchanged files are not rewritten, so their modification times stay.
      if (!y.equals(x)) Files.writeString(f, y);
    }
  }

  static void unzip(InputStream in, Path dest, java.util.function.Predicate<String> filter) throws IOException {
    try (java.util.zip.ZipInputStream z = new java.util.zip.ZipInputStream(new BufferedInputStream(in))) {
      for (java.util.zip.ZipEntry e; (e = z.getNextEntry()) != null; ) {
        if (e.isDirectory() || !filter.test(e.getName())) continue;
        Path t = dest.resolve(e.getName()).normalize();
        // An entry whose normalized path falls outside dest, such as one containing ../, is
        // skipped.
        if (!t.startsWith(dest)) continue;
        Files.createDirectories(t.getParent());
        // Copies only the current entry from z, replacing any existing file.
        Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /** Adds a library <application> child; same tag + android:name => merge its children (e.g. Firebase ComponentDiscoveryService meta-data). */
  static void mergeInto(Document app, Element parent, Element c, String pkg, String libPkg) {
    if ("remove".equals(c.getAttributeNS(T, "node"))) return;
    // Relative names are expanded before lookup: ".Sync" in library com.lib matches an app entry
    // named com.lib.Sync.
    String name = abs(c.getAttributeNS(A, "name"), libPkg);
    Element existing = find(parent, c.getLocalName(), name);
    // Without a same-tag, same-name element, the whole cleaned subtree is appended. Elements
    // lacking android:name match an existing same-tag element without one, and their children are
    // merged into it instead.
    if (existing == null) { parent.appendChild(clean(app.importNode(c, true), pkg, libPkg)); return; }
    for (Element cc : children(c)) {
      String ccName = cc.getAttributeNS(A, "name");
      // Unnamed children are always appended. Named ones are appended only if no same-tag child
      // with that exact name exists, so an existing entry wins.
      if (ccName.isEmpty() || find(existing, cc.getLocalName(), ccName) == null)
        existing.appendChild(clean(app.importNode(cc, true), pkg, libPkg));
    }
  }

  /**
   * Only names starting with a dot are prefixed: ".Foo" with libPkg "com.lib" gives "com.lib.Foo",
   * while "com.x.Foo" passes unchanged.
   */
  static String abs(String n, String libPkg) { return n.startsWith(".") ? libPkg + n : n; }

  /** ${applicationId} placeholders, relative class names, tools:* attributes. */
  static Node clean(Node n, String pkg, String libPkg) {
    if (n instanceof Element) {
      Element e = (Element) n;
      NamedNodeMap at = e.getAttributes();
      // Iterates from last to first because removing an attribute shifts the indexes after it.
      for (int i = at.getLength() - 1; i >= 0; i--) {
        Attr a = (Attr) at.item(i);
        // Removes tools attributes and the xmlns declaration binding the tools namespace.
        if (T.equals(a.getNamespaceURI()) || (a.getName().startsWith("xmlns:") && T.equals(a.getValue()))) { e.removeAttributeNode(a); continue; }
        a.setValue(a.getValue().replace("${applicationId}", pkg));
      }
      String tag = e.getLocalName();
      // Only component tags get absolute android:name; meta-data and other tags keep their names
      // as written.
      if (Set.of("activity", "activity-alias", "service", "receiver", "provider").contains(tag) && e.hasAttributeNS(A, "name"))
        e.setAttributeNS(A, "android:name", abs(e.getAttributeNS(A, "name"), libPkg));
      // Recursion cleans nested elements such as intent-filters and meta-data too.
      for (Element c : children(e)) clean(c, pkg, libPkg);
    }
    return n;
  }

  static List<Element> children(Element e) {
    List<Element> l = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
    return l;
  }
  static Element child(Element e, String tag) {
    for (Element c : children(e)) if (tag.equals(c.getLocalName())) return c;
    return null;
  }
  /**
   * Compares the tag and the exact android:name; a missing attribute reads as "", so find(..., "")
   * matches unnamed elements.
   */
  static Element find(Element parent, String tag, String name) {
    for (Element c : children(parent))
      if (tag.equals(c.getLocalName()) && name.equals(c.getAttributeNS(A, "name"))) return c;
    return null;
  }
}
