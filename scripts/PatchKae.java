// Build tool (run by the pom with Java's single-file launcher and ASM on the class path):
// makes the Kotlin Android Extensions compiler plugin loadable by kotlin-maven-plugin.
//  1. maps org/jetbrains/kotlin/com/intellij/ (the embeddable compiler's relocated names) back to com/intellij/;
//  2. drops the call AndroidComponentRegistrar.Companion.reportRemovedError(configuration), popping its two arguments.
// Usage: java -cp asm.jar:asm-commons.jar:asm-tree.jar PatchKae.java in.jar out.jar
import java.io.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class PatchKae {
    /**
     * Prefix of the relocated names: map cuts off its first part, so
     * org/jetbrains/kotlin/com/intellij/x/Y becomes com/intellij/x/Y, and names outside this
     * prefix stay as they are.
     */
    static final String RELOCATED = "org/jetbrains/kotlin/com/intellij/";

    public static void main(String[] args) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            // Entries are copied one by one in their input order; only .class entries are
            // rewritten, and the rest pass through byte for byte.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] bytes = in.readAllBytes();
                if (e.getName().endsWith(".class")) bytes = patch(bytes);
                // A new entry that carries only the name lets the output stream work out size, CRC
                // and compression for the possibly changed bytes, instead of taking the input
                // entry's values.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(bytes);
                out.closeEntry();
            }
        }
    }

    static byte[] patch(byte[] bytes) {
        // Flags 0 mean nothing is recomputed, so the class keeps its own max stack and stack map
        // frames; the replacement below takes off the same two operands the call took.
        ClassWriter writer = new ClassWriter(0);
        ClassVisitor dropCall = new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceptions) {
                // Every method of every class gets this filter; instructions other than method
                // calls go straight on to the writer.
                return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, sig, exceptions)) {
                    @Override
                    public void visitMethodInsn(int op, String owner, String method, String mdesc, boolean itf) {
                        // The match uses the name and the owner suffix only, not the descriptor or
                        // the opcode, so every call of that name on an owner ending in
                        // AndroidComponentRegistrar$Companion is dropped.
                        if (method.equals("reportRemovedError") && owner.endsWith("AndroidComponentRegistrar$Companion")) {
                            super.visitInsn(Opcodes.POP); // configuration
                            super.visitInsn(Opcodes.POP); // Companion
                        } else {
                            super.visitMethodInsn(op, owner, method, mdesc, itf);
                        }
                    }
                };
            }
        };
        Remapper unrelocate = new Remapper() {
            @Override
            public String map(String name) {
                // Applied to every internal name the class mentions: its own name and super names,
                // descriptors, signatures, and the owners of calls and fields.
                return name.startsWith(RELOCATED) ? name.substring("org/jetbrains/kotlin/".length()) : name;
            }
        };
        // The remapper comes before dropCall in the chain, so dropCall sees owners that are
        // already mapped back; the suffix check matches in both forms.
        new ClassReader(bytes).accept(new ClassRemapper(dropCall, unrelocate), 0);
        return writer.toByteArray();
    }
}
