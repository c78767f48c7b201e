package brivenia.io.bondcommons.dataclasses

/**
 * **UserAccountSettings** is an object which provides access to user account settings for
 * the authenticated user.
 */
class UserAccountSettings(
    hashMap: HashMap<String, Boolean> = hashMapOf()
) : HashMap<String, Boolean>(hashMap)
