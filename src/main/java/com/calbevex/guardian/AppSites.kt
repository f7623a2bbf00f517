/*
 * Maps an app's package name to the web domains behind it. sitesFor looks in the curated table
 * first and returns that list as it stands. Otherwise it builds "root.tld" from the first two
 * package segments, but only when the first segment is one of five accepted TLDs and the second is
 * not excluded, is at least three characters long, and has only letters and digits. isGuess
 * reports whether a package is missing from the table, that is, whether sitesFor would use the
 * guess.
 */
package com.calbevex.guardian

import java.util.Locale

/** Mapping of an app's package name -> the web domains behind it.
 *
 *  Rules:
 *   - A hand-curated table for well-known apps. For these we only return the curated entry (never an
 *     extra guess).
 *   - For unknown apps we guess `root.tld` from the package name, unless the root is excluded or
 *     doesn't look like a plain domain label.
 */
object AppSites {
    /** package -> [web roots] */
    private val KNOWN: Map<String, List<String>> = mapOf(
        // Meta
        "com.instagram.android" to listOf("instagram.com"),
        "com.instagram.lite" to listOf("instagram.com"),
        "com.instagram.barcelona" to listOf("threads.net", "threads.com"),
        "com.facebook.katana" to listOf("facebook.com", "fb.com"),
        "com.facebook.lite" to listOf("facebook.com", "fb.com"),
        "com.facebook.orca" to listOf("messenger.com"),
        // Google
        "com.google.android.youtube" to listOf("youtube.com", "youtu.be"),
        "com.google.android.apps.youtube.music" to listOf("music.youtube.com"),
        "com.google.android.apps.youtube.kids" to listOf("youtubekids.com"),
        // ByteDance
        "com.zhiliaoapp.musically" to listOf("tiktok.com"),
        "com.ss.android.ugc.trill" to listOf("tiktok.com"),
        // Snap / X / Reddit / Pinterest / LinkedIn / Tumblr / Bluesky / Discord / Telegram / Imgur / Quora
        "com.snapchat.android" to listOf("snapchat.com"),
        "com.twitter.android" to listOf("x.com", "twitter.com"),
        "com.reddit.frontpage" to listOf("reddit.com"),
        "com.pinterest" to listOf("pinterest.com", "pinterest.com.au"),
        "com.linkedin.android" to listOf("linkedin.com"),
        "com.tumblr" to listOf("tumblr.com"),
        "xyz.blueskyweb.app" to listOf("bsky.app"),
        "com.discord" to listOf("discord.com"),
        "org.telegram.messenger" to listOf("telegram.org", "t.me"),
        "com.imgur.mobile" to listOf("imgur.com"),
        "com.quora.android" to listOf("quora.com"),
        // Streaming / video / music
        "com.netflix.mediaclient" to listOf("netflix.com"),
        "com.amazon.avod.thirdpartyclient" to listOf("primevideo.com"),
        "com.disney.disneyplus" to listOf("disneyplus.com"),
        "tv.twitch.android.app" to listOf("twitch.tv"),
        "com.vimeo.android.videoapp" to listOf("vimeo.com"),
        "com.spotify.music" to listOf("open.spotify.com"),
        // Shopping
        "com.amazon.mShop.android.shopping" to listOf("amazon.com", "amazon.com.au"),
        "com.ebay.mobile" to listOf("ebay.com", "ebay.com.au"),
        // Dating
        "com.tinder" to listOf("tinder.com"),
        "com.bumble.app" to listOf("bumble.com"),
        "co.hinge.app" to listOf("hinge.co"),
        // Gaming / other
        "com.roblox.client" to listOf("roblox.com"),
        "com.valvesoftware.android.steam.community" to listOf("steampowered.com", "steamcommunity.com"),
        "com.duolingo" to listOf("duolingo.com")
    )

    // Package roots for which no `com.<root>.*` guess is made.
    private val NO_GUESS = setOf(
        "google", "android", "samsung", "sec", "microsoft", "amazon", "facebook", "apple", "lbr8",
        "huawei", "oneplus", "miui", "xiaomi", "qualcomm", "motorola", "sony", "lge", "htc",
        "whatsapp"
    )

    /** Web domains for [pkg], or empty if none. */
    fun sitesFor(pkg: String): List<String> {
        // A curated match ends the lookup, so its list is never merged with a guessed domain.
        KNOWN[pkg]?.let { return it }          // curated known app -> its real sites (no extra guessing)
        // Unknown app: conservative root.tld guess from the package name.
        val parts = pkg.split('.')
        // A name with no dot, such as "foo", has only one part and yields nothing.
        if (parts.size < 2) return emptyList()
        // For example, "com.example.app" gives tld "com" and root "example". Only the root is
        // lowercased, so "COM.example" fails the next check.
        val tld = parts[0]; val root = parts[1].lowercase()
        // A package such as "de.example.app" gets no guess because "de" is not in the accepted
        // set.
        if (tld !in setOf("com", "org", "net", "io", "tv")) return emptyList()
        // "com.google.android.gm" is refused because "google" is excluded, and "com.ab.x" is
        // refused because "ab" has fewer than three characters.
        if (root in NO_GUESS || root.length < 3) return emptyList()
        // The root was lowercased above, so uppercase letters pass here, while "com.my_app.x"
        // fails because of the underscore.
        if (!root.all { it in 'a'..'z' || it in '0'..'9' }) return emptyList()
        // Segments after the second are ignored, so "com.example.app.pro" also gives
        // "example.com".
        return listOf("$root.$tld")
    }

    /** True if this package is unmapped (purely heuristic). */
    fun isGuess(pkg: String) = pkg !in KNOWN
}
