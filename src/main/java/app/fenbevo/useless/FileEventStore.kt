package app.fenbevo.useless

import java.io.File

/** One file, written through a temporary file that is renamed into place.
 *  Read and write failures are swallowed; a failed read yields null. */
class FileEventStore(private val file: File) : EventStore {
    override fun read(): String? = runCatching { file.takeIf(File::isFile)?.readText() }.getOrNull()

    override fun write(text: String) {
        runCatching {
            file.parentFile?.mkdirs()
            val tmp = File(file.path + ".tmp")
            tmp.writeText(text)
            // renameTo can fail, for example where the target already exists; the text is then
            // written directly instead.
            if (!tmp.renameTo(file)) file.writeText(text)
        }
    }
}
