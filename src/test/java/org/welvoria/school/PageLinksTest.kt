/*
 * Feeds finished-page URLs straight into the WebView client and checks how each link path is
 * handled. Exam, practice, feedback and forum links post named events with JSON extras. A simple
 * link stores its data and sets the page id. Exlink and webrtc links open the link or start a
 * call. Malformed links show the problem panel. WebScreenHost's subscriber collects the events.
 */
package org.welvoria.school

import android.content.Intent
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.welvoria.school.mvvm.schema.AppSchema
import webrtc.call.CallService

/** Links a page opens, as the WebView reports them once they finish. */
@RunWith(RobolectricTestRunner::class)
class PageLinksTest : WebScreenHost() {
    /**
     * Calls the client's onPageFinished as the WebView would, with the link placed under the local
     * test host.
     */
    private fun open(link: String) = client.onPageFinished(webView, "http://localhost:8080/$link")

    @Test
    fun examAndPracticePostTheirEventsAndAnExamWithoutIdToasts() {
        launch()
        open("openexam?examId=5&api=exams")
        open("openpractice?examId=6&api=practices")
        // An exam link without examId posts no event and shows the exam_not_execute toast instead.
        open("openexam?api=exams")

        assertEquals(listOf("Question", "Practice"), events.map { it.name })
        assertEquals("5", events[0].model.eventData)
        // The exam extra names the raw query queryString, while practice and feedback name it
        // queryParams; the JSON keeps the query's parameter order.
        assertEquals("""{"examId":"5","api":"exams","queryString":"examId=5&api=exams"}""", events[0].extra)
        assertEquals("""{"examId":"6","api":"practices","queryParams":"examId=6&api=practices"}""", events[1].extra)
        assertEquals(activity.getString(R.string.exam_not_execute), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun feedbackAndForumPostTheirEvents() {
        launch()
        open("feedback?api=notes")
        open("openForum?forumId=3&api=posts")

        assertEquals(listOf("Feedback", "Forum"), events.map { it.name })
        assertEquals("""{"api":"notes","queryParams":"api=notes"}""", events[0].extra)
        assertEquals("3", events[1].model.eventData)
    }

    @Test
    fun simpleStoresItsDataSetsThePageAndPostsSimple() {
        launch()
        val pages = ArrayList<String>()
        fragment.mainViewModel.pageId.observeForever { pages.add(it) }
        // eventData is a URL-encoded JSON object whose key and value become one map entry, stored
        // beside the other query parameters such as term.
        open("simple?tileId=12&title=Marks&term=2&eventData=" + Uri.encode("""{"key":"grade","value":"7"}"""))

        val data = AppSchema.getInstance().templateReferenceData
        assertEquals("7", data["grade"])
        assertEquals("2", data["term"])
        // The page id comes from tileId.
        assertEquals("12", pages.first())
        assertEquals("Simple", events.single().name)
        assertEquals(View.GONE, problemPanel.visibility)
    }

    @Test
    fun aSimpleTileIdThatIsNoNumberAndAGetfileLinkEndInTheProblemPanel() {
        launch()
        // A tileId that is not a number must not crash; it shows the problem panel and posts
        // nothing.
        open("simple?tileId=marks")
        assertEquals(View.VISIBLE, problemPanel.visibility)

        // Hidden again, so the next assertion shows that the getfile link alone brought the panel
        // back.
        problemPanel.visibility = View.GONE
        open("page?getfile=report.pdf")
        assertEquals(View.VISIBLE, problemPanel.visibility)
        assertEquals(0, events.size)
    }

    @Test
    fun exlinkOpensTheLink() {
        launch()
        open("exlink?link=" + Uri.encode("https://example.org/library"))

        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertEquals("https://example.org/library", started.single { it.action == Intent.ACTION_VIEW }.dataString)
    }

    @Test
    fun webrtcStartsTheCallForTheSignedInUser() {
        launch()
        open("webrtc?room=class-9&fullname=Sara&profilePic=sara.png")

        val call = CallService.currentCall!!
        assertEquals("class-9", call.room)
        // The call's userId is 42, the appUserId of the stored profile, not a query parameter.
        assertEquals("42", call.userId)
        assertEquals("Sara", call.name)
        assertEquals("sara.png", call.picture)
        // The webrtc link also posts one event, whose name is empty.
        assertEquals("", events.single().name)
    }
}
