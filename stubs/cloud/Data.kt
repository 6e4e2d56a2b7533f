// Course data of the cloud stand-in: a local replacement of the app's cloud service, used by
// tests and local runs. Reads /courses.json from the class path (stubs/data).
package stubs.cloud

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class Quiz(val question: String, val choices: List<String>, val answer: Int)

/** A lesson of a published course is written; a draft course's lessons come out by the writing rule (State.written). */
class Lesson(val course: Course, val n: Int, val title: String, val minutes: Int, val fact: String?, val body: List<String>, val quiz: Quiz?) {
    val id get() = "${course.id}_$n"
    /** Pages never change within a run, so one version per lesson is enough. */
    val pageId get() = "$id-v1"
}

class Course(
    val id: String, val lang: String, val title: String, val name: String?, val blurb: String,
    val shelf: String, val style: String?, val tone: String?, val flag: String?, val goal: String?, val draft: Boolean,
) {
    var lessons: List<Lesson> = emptyList()
    fun lesson(n: Int) = lessons.getOrNull(n - 1)
    val displayName get() = name ?: title
}

class CatalogData(val lang: String, val version: String, val groups: JsonArray, val shelves: JsonArray, val rows: JsonArray) {
    val courseIds: List<String> get() = shelves.flatMap { shelf -> shelf.jsonObject["courseIds"]!!.jsonArray.map { it.jsonPrimitive.content } }
}

object Data {
    val courses: Map<String, Course>
    val catalogs: Map<String, CatalogData>

    init {
        val text = Data::class.java.getResource("/courses.json")?.readText()
            ?: error("courses.json is not on the class path (stubs/data must be a resource root)")
        val root = Json.parseToJsonElement(text).jsonObject
        courses = root["courses"]!!.jsonArray.associate { element ->
            val o = element.jsonObject
            fun s(key: String) = o[key]?.jsonPrimitive?.content
            val course = Course(
                s("id")!!, s("lang")!!, s("title")!!, s("name"), s("blurb")!!, s("shelf")!!,
                s("style"), s("tone"), s("flag"), s("goal"), o["draft"]?.jsonPrimitive?.boolean ?: false,
            )
            course.lessons = o["lessons"]!!.jsonArray.mapIndexed { i, l -> lesson(course, i + 1, l.jsonObject) }
            course.id to course
        }
        catalogs = root["catalogs"]!!.jsonObject.mapValues { (lang, c) ->
            val o = c.jsonObject
            CatalogData(lang, o["version"]!!.jsonPrimitive.content, o["groups"]!!.jsonArray, o["shelves"]!!.jsonArray, o["rows"]!!.jsonArray)
        }
    }

    private fun lesson(course: Course, n: Int, o: JsonObject): Lesson {
        val quiz = o["quiz"]?.jsonObject?.let { q ->
            Quiz(q["q"]!!.jsonPrimitive.content, q["choices"]!!.jsonArray.map { it.jsonPrimitive.content }, q["answer"]!!.jsonPrimitive.int)
        }
        return Lesson(
            course, n, o["title"]!!.jsonPrimitive.content, o["minutes"]!!.jsonPrimitive.int, o["fact"]?.jsonPrimitive?.content,
            o["body"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList(), quiz,
        )
    }

    /** "<courseId>_<n>" to its lesson, or null. */
    fun lesson(id: String): Lesson? {
        val cut = id.lastIndexOf('_')
        if (cut < 1) return null
        return courses[id.substring(0, cut)]?.lesson(id.substring(cut + 1).toIntOrNull() ?: return null)
    }

    /** Courses of a catalog in shelf order. */
    fun catalogCourses(lang: String): List<Course> = catalogs[lang]?.courseIds?.distinct()?.mapNotNull { courses[it] } ?: emptyList()
}
