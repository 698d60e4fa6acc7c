/*
 * Abstract host settings: subclasses must supply the host package name and may override defaults
 * for daemon service, VPN networking, root hiding and log chat.
 */
package top.drararen.blackbox.app.configuration

abstract class ClientConfiguration {

    abstract val hostPackageName: String

    open val isEnableDaemonService: Boolean
        get() = true

    open val isUseVpnNetwork: Boolean
        get() = false

    open val isHideRoot: Boolean
        get() = false
    open val logSenderChatId: String
        get() = "YOUR_LOG_CHAT_ID"

}
