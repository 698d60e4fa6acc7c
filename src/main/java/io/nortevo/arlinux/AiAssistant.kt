package io.nortevo.arlinux

/** AI assistants with their label, desktop entry id and voice helper script. */
enum class AiAssistant(val label: String, val desktopId: String, val helper: String) {
    /**
     * Entry names and order define name and ordinal, and values() returns entries in this order.
     */
    OPENCODE("OpenCode", "arlinux-opencode.desktop", "opencode-voice.py"),
    GROKBOT("Grok Bot", "arlinux-grok-bot.desktop", "grokbot-voice.py"),
    WORKBUDDY("WorkBuddy", "arlinux-workbuddy.desktop", "workbuddy-voice.py")
}
