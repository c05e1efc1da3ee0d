// The host bot's part, and no more: it starts the plug-in and makes rating changes.
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.RatingAnalyzePlugin
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.config.RatingAnalyzeCleanDBSettings
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.config.RatingAnalyzeConfig
import com.github.bratazo.AutoPostRatingsAnalyzePlugin.config.RatingAnalyzeSendSettings
import com.github.bratazo.AutoPostTelegramBot.base.database.tables.PostsTable
import com.github.bratazo.AutoPostTelegramBot.plugins.rating.database.PostsLikesTable
import org.jetbrains.exposed.sql.Database

fun main(args: Array<String>) {
    // An in-memory H2 database, kept alive between connections by DB_CLOSE_DELAY=-1. It must be
    // connected before the plugin is built, because the plugin's tables create their schema when
    // constructed.
    Database.connect("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1", "org.h2.Driver")
    val postsLikesTable = PostsLikesTable()
    val first = PostsTable.addPost()
    val second = PostsTable.addPost()
    // Cleans every 5000 ms, keeping 1000 ms of records, and sends to chat 100 every 3000 ms. The
    // votes come after this line so that the plugin's subscriptions are already open when they are
    // sent.
    val plugin = RatingAnalyzePlugin(
        RatingAnalyzeConfig(
            RatingAnalyzeCleanDBSettings(delay = 5000L, keepRecordsTime = 1000L),
            listOf(RatingAnalyzeSendSettings(100L, delay = 3000L))
        ),
        postsLikesTable
    ) { chatId, text -> println("chat $chatId: $text") }

    // The first post ends at rating 2 after two likes, and the second at -1.
    postsLikesTable.vote(first, 1L, true)
    postsLikesTable.vote(first, 2L, true)
    postsLikesTable.vote(second, 1L, false)
    PostsTable.removePost(second)
    Thread.sleep(1000L)
    println("statistics: ${plugin.ratingsChangesTable.getStatictics()}")
    // The total wait reaches 5500 ms, which is past the 5000 ms cleaning delay.
    Thread.sleep(4500L)
    println("statistics after cleaning: ${plugin.ratingsChangesTable.getStatictics()}")
}
