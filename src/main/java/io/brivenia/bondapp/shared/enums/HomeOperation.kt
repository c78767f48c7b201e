/*
 * Names the home, member and invite operations, each paired with a lowercase snake_case string
 * value.
 */
package io.brivenia.bondapp.shared.enums

/**
 * value matches the constant name in lowercase; for example, LOAD_HOMES becomes "load_homes".
 */
enum class HomeOperation(val value: String) {
    LOAD_HOMES("load_homes"),
    CREATE_HOME("create_home"),
    UPDATE_HOME("update_home"),
    DELETE_HOME("delete_home"),
    LEAVE_HOME("leave_home"),
    LOAD_MEMBERS("load_members"),
    PREVIEW_INVITE("preview_invite"),
    ACCEPT_INVITE("accept_invite"),
    DECLINE_INVITE("decline_invite"),
    CREATE_INVITE("create_invite"),
    LOAD_INVITE("load_invite"),
    CANCEL_INVITE("cancel_invite"),
    REGENERATE_INVITE("regenerate_invite"),
    REVOKE_ACCESS("revoke_access")
}
