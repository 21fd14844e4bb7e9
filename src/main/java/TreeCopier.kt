import com.welvavex.kmp.util.info

import java.io.IOException
import java.nio.file.CopyOption
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileSystemLoopException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

/**
 * FileVisitor that copies a file-tree ("cp -r")
 */
@Suppress("SameParameterValue")
internal class TreeCopier(
    private val source: Path,
    private val target: Path,
    private val preserve: Boolean
) : FileVisitor<Path> {
    private fun copyFile(source: Path, target: Path, preserve: Boolean) {
        /*
         * Copy source file to target location, overwriting the target if it
         * exists. If {@code preserve} is true then preserve timestamps and other
         * file attributes (this is not possible with all copy implementations).
         */
        // prepare copy options
        val options: Array<CopyOption> = if (preserve) {
            // preserve the file times/permissions/ownership
            arrayOf(StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING)
        } else {
            // REPLACE_EXISTING lets a copy onto an existing tree overwrite files instead of
            // failing.
            arrayOf(StandardCopyOption.REPLACE_EXISTING)
        }

        try {
            // invoke the copy
            Files.copy(source, target, *options)
        } catch (x: IOException) {
            // Errors are logged and swallowed so one bad file does not stop the walk.
            info("Error copying from: ${source.toAbsolutePath()} to: ${target.toAbsolutePath()}", x)
            System.err.format("Unable to copy: %s: %s%n", source, x)
        }
    }

    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        /*
         * Before visiting entries in a directory we copy the directory
         * (okay if directory already exists).
         */
        val options: Array<CopyOption> = if (preserve) {
             // No REPLACE_EXISTING here: replacing a non-empty directory would fail, so an
             // existing one raises FileAlreadyExistsException, which is ignored.
             arrayOf(StandardCopyOption.COPY_ATTRIBUTES)
        } else {
             arrayOf()
        }
        
        // Each path is mapped by its path relative to source; for example, with source /a and
        // target /b, /a/x/y becomes /b/x/y.
        val newdir = target.resolve(source.relativize(dir))
        try {
            Files.copy(dir, newdir, *options)
        } catch (e: FileAlreadyExistsException) {
            // For cases where we're copying over a directory that already exists
            // Ignore the exception and continue copying
        } catch (x: IOException) {
            info("Error copying from: ${dir.toAbsolutePath()} to: ${newdir.toAbsolutePath()}", x)
            System.err.format("Unable to create: %s: %s%n", newdir, x)
            // If the directory cannot be created, nothing below it can be copied, so the subtree
            // is skipped.
            return FileVisitResult.SKIP_SUBTREE
        }
        return FileVisitResult.CONTINUE
    }

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        /*
         * Copy file to target directory
         */
        val path = target.resolve(source.relativize(file))
        copyFile(file, path, preserve)
        return FileVisitResult.CONTINUE
    }

    override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
        /*
         * Copy directory attributes to the target. (Note that at this point
         * the target directory must exist)
         */
        if (exc == null && preserve) {
            val newdir = target.resolve(source.relativize(dir))
            try {
                // Only the modified time is reapplied, after the children are written, because
                // writing them changes the directory's time.
                val time = Files.getLastModifiedTime(dir)
                Files.setLastModifiedTime(newdir, time)
            } catch (x: IOException) {
                System.err.format("Unable to copy all attributes to: %s: %s%n", newdir, x)
            }
        }
        return FileVisitResult.CONTINUE
    }

    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
        /*
         * Report the failure and continue the walk
         */
        if (exc is FileSystemLoopException) {
            System.err.println("cycle detected: $file")
        } else {
            System.err.format("Unable to copy: %s: %s%n", file, exc)
        }
        // Failures, including loops, are reported but the walk goes on with the remaining entries.
        return FileVisitResult.CONTINUE
    }
}
