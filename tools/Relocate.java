/*
 * Copies each entry of IN.jar into OUT.jar, sending every class file through ASM and copying all
 * other entries byte for byte. For a class file, a ClassReader feeds a ClassRemapper, which
 * applies the prefix map to every type name. A ClassWriter then rebuilds the bytes. The new jar is
 * built in a temporary file and moved over OUT.jar only after it is complete.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Turns a Kotlin compiler plugin built for kotlin-compiler-embeddable (which relocates IntelliJ's
 * classes to org.jetbrains.kotlin.com.intellij) into one for the plain kotlin-compiler that
 * kotlin-maven-plugin runs (com.intellij). Only kotlin-parcelize-compiler needs it here.
 *
 * usage: java -cp asm.jar:asm-commons.jar tools/Relocate.java IN.jar OUT.jar
 */
public class Relocate {
  private static final String FROM = "org/jetbrains/kotlin/com/intellij/";
  private static final String TO = "com/intellij/";

  public static void main(String[] args) throws Exception {
    Remapper remapper = new Remapper() {
      @Override
      public String map(String internalName) {
        // Only names under the prefix change: org/jetbrains/kotlin/com/intellij/psi/PsiElement
        // becomes com/intellij/psi/PsiElement, and kotlin/Unit stays as it is.
        return internalName.startsWith(FROM) ? TO + internalName.substring(FROM.length()) : internalName;
      }
    };
    Path out = Path.of(args[1]);
    // The path is made absolute so that a bare file name still has a parent directory.
    Files.createDirectories(out.toAbsolutePath().getParent());
    // The jar is written beside the target and moved only after the streams close, so a failed
    // read or rewrite leaves an existing OUT.jar untouched.
    Path tmp = out.resolveSibling(out.getFileName() + ".tmp");
    try (ZipFile in = new ZipFile(args[0]);
         ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(tmp))) {
      for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
        ZipEntry entry = e.nextElement();
        byte[] bytes;
        try (InputStream is = in.getInputStream(entry)) {
          bytes = is.readAllBytes();
        }
        if (entry.getName().endsWith(".class")) {
          ClassReader reader = new ClassReader(bytes);
          // With flags 0 no frames or stack sizes are recomputed, so the existing ones are copied
          // with their type names remapped.
          ClassWriter writer = new ClassWriter(0);
          reader.accept(new ClassRemapper(writer, remapper), 0);
          bytes = writer.toByteArray();
        }
        zos.putNextEntry(new ZipEntry(entry.getName()));
        zos.write(bytes);
        zos.closeEntry();
      }
    }
    Files.move(tmp, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }
}
