/*
 * Lists the app's screens as constants, each paired with a fixed description string given in its
 * constructor. The enum has no methods or lookup, so callers read description directly. Most
 * strings restate the constant name in camel case, but several differ in wording or add spaces and
 * a " - " qualifier, so the text cannot be derived from the constant name or the reverse.
 */
package io.brivenia.bondapp.shared.enums

/**
 * description is a read-only property set once per constant; nothing here checks that two
 * constants carry different text.
 */
enum class Screens(val description: String) {
    /**
     * Declaration order sets ordinals, so SPLASH is 0 and inserting a constant anywhere above the
     * end shifts the ordinal and entries position of every constant after it.
     */
    SPLASH("Splash"),
    LOGIN("Login"),
    CREATE_ACCOUNT("CreateAccount"),
    CHANGE_PASSWORD("ChangePassword"),
    CHANGE_PASSWORD_SUCCESS("ChangePasswordSuccess"),
    DELETE_ACCOUNT("DeleteAccount"),
    FORGOT_PASSWORD("ForgotPassword"),
    RESET_PASSWORD("ResetPassword"),
    DASHBOARD("Dashboard"),
    HOME_LIST("HomeList"),
    HOME_SETTINGS("HomeSettings"),
    MEMBERS_AND_ACCESS("MembersAndAccess"),
    INVITE_SHARE("InviteShare"),
    TRANSFER_OWNERSHIP_BUSINESS_INFO("TransferOwnershipBusinessInfo"),
    RECEIVE_INVITE_BUSINESS_INFO("ReceiveInviteBusinessInfo"),
    INVITE_SELF_ROLE("InviteSelfRole"),
    INVITE_ROLE("InviteRole"),
    INVITE_IDENTIFY("InviteIdentify"),
    RECEIVE_INVITE("ReceiveInvite"),
    CREATE_HOME("CreateHome"),
    DEALER_PROFILE("DealerProfile"),
    GROUPS("Groups"),
    SETTINGS("Settings"),
    BATTERY_STATUS("BatteryStatus"),
    ACCOUNT_NOTIFICATIONS("AccountNotifications"),
    ACCOUNT_INFO("AccountInfo"),
    USAGE_HISTORY("UsageHistory"),
    APP_FLIP("AppFlip"),
    MY_DEALER_INFO("MyDealerInfo"),
    MY_BUSINESS_CARD("MyBusinessCard"),
    SEARCH_DEALER("SearchDealer"),
    OPEN_SOURCE_LIST("OpenSourceList"),
    OPEN_SOURCE_DETAIL("OpenSourceDetail"),
    ADD_TYPE_SELECTION("AddTypeSelection"),
    SEARCHING_FOR_DEVICES("SearchingForDevices"),
    QR_CODE_CHECKER("QrCodeChecker"),
    BLUETOOTH_PERMISSION("BluetoothPermission"),
    SETUP_WIFI("SetupWiFi"),
    SETUP_CHECK("SetupCheck"),
    SETUP_COMPLETE("SetupComplete"),
    SETUP_PENDING_BACKGROUND_UPDATE("SetupPendingBackgroundUpdate"),
    SETUP_ERROR("SetupError"),
    SETUP_INFO("SetupInfo"),
    SETUP_ANIMATED_INSTRUCTION("SetupAnimatedInstruction"),
    SETUP_HINTS("SetupHints - "),
    SBB_SETUP_START("SBBSetupStart"),
    SBB_CONFIRM_DEVICE("SBBConfirmDevice"),
    SBB_AUTH_CONNECTION("SBBAuthConnection"),
    SBB_TEST_DEVICE("SBBTestDevice"),
    SBB_SETUP_INFO("PBBSetupInfo"),
    SBB_MULTI_DEVICE_SETUP_RESUME("SBBMultiDeviceSetupResume"),
    SBB_MULTI_DEVICE_SETUP_INFO("SBBMultiDeviceSetupInfo"),
    SBB_SETUP_BOND_INFO("SBBSetupBondInfo"),
    SBB_CHECK_SMART_DEVICE("SBBCheckSmartDevice"),
    BRIDGE_SETUP_INFO("BridgeSetupInfo"),
    BRIDGE_SETUP_START("BridgeSetupStart"),
    BRIDGE_RESTARTING_AFTER_UPGRADE("BridgeRestartingAfterUpgrade"),
    BRIDGE_PRO_SETUP_INFO("BridgeProSetupInfo"),
    CHOOSE_BRIDGE_PRO_SETUP("ChooseBridgeProSetup"),
    BBP_CONNECTION_TYPE("BBPConnectionType"),
    NO_BBP_ON_LOCAL_NETWORK("NoBBPOnLocalNetwork"),
    BBP_SETUP_START("BBPSetupStart"),
    /**
     * Here the text adds detail the constant name lacks, so searching the code for the constant's
     * words will not find this string.
     */
    SETUP_NO_INTERNET("SetupNoInternetOverEth"),
    SETUP_CHOOSE_BOND("SetupChooseBond"),
    BRIDGE_DEVICE_TYPE_SELECTION("BridgeDeviceTypeSelection"),
    BRIDGE_DEVICE_SETUP_INFO("BridgeDeviceSetupInfo"),
    BRIDGE_DEVICE_CHOOSE_COMMAND("BridgeDeviceChooseCommand"),
    BRIDGE_DEVICE_RECORDING_INSTRUCTIONS("BridgeDeviceRecordingInstructions"),
    BRIDGE_DEVICE_TEST_COMMAND("BridgeDeviceTestCommand"),
    BRIDGE_DEVICE_TEST_REMOTE_COMMANDS("BridgeDeviceTestRemoteCommands"),
    BRIDGE_DEVICE_RECORDING_ERROR("BridgeDeviceRecordingError"),
    BRIDGE_DEVICE_ADVANCED_SETTINGS("BridgeDeviceAdvancedSettings"),
    BRIDGE_DEVICE_RECORDING_REMOTE("BridgeDeviceRecordingRemote"),
    BRIDGE_DEVICE_REMOTE_LIST("BridgeDeviceRemoteList"),
    BRIDGE_DEVICE_TEST_REMOTE_PANEL("BridgeDeviceTestRemotePanel"),
    DEVICE_TRANSMITTER_LIST("DeviceTransmitterList"),
    SET_LIMITS("SetLimits"),
    CHOOSE_SIDEKICK_TYPE("ChooseSidekickType"),
    SIDEKICK_DETAILS("SidekickDetails"),
    /**
     * These two share the base text SidekickDetails and differ only after " - ", so the part
     * before the dash alone does not identify one screen.
     */
    SIDEKICK_DETAILS_CHANNEL("SidekickDetails - Channel"),
    SIDEKICK_DETAILS_KEY("SidekickDetails - Key"),
    SIDEKICK_SETTINGS("SidekickSettings"),
    SELECT_WHAT_TO_CHANNEL_LINK("SelectWhatToChannelLink"),
    SELECT_HOW_TO_KEY_LINK("SelectHowToLink"),
    SELECT_ACTION_TO_LINK("SelectActionToLink"),
    SELECT_TYPE_TO_KEY_LINK("SelectTypeToLink"),
    SELECT_ACTORS_TO_KEY_LINK("SelectActorsToKeyLink"),
    WEATHER_SENSOR("WeatherSensor"),
    SET_THRESHOLDS("SetThresholds"),
    SIMULATE_TRIGGER("SimulateTrigger"),
    SELECT_WEATHER_SENSOR_DEVICES("SelectWeatherSensorDevices"),
    SELECT_WEATHER_SENSOR_ACTIONS("SelectWeatherSensorActions"),
    CHANNEL_TECHNOLOGIES("ChannelTechnologies"),
    /**
     * This constant is named separately but its text uses the same SidekickDetails prefix as the
     * sidekick detail screens above.
     */
    MATE_DETAILS("SidekickDetails - Mate"),
    CHANNEL_DETAILS("ChannelDetails"),
    TRANSFORMER_TECHNOLOGY("TransformerTechnology"),
    TRANSFORMER_SETUP_INFO("TransformerSetupInfo"),
    /**
     * Unlike the two transformer entries just above, this text carries no Transformer prefix.
     */
    TRANSFORMER_TAP_SETTINGS("TapSettings"),
    FIXTURE_COMMISSIONING("FixtureCommissioning"),
    /**
     * Outcomes of this flow reuse the base text plus a " - Failure" or " - Success" suffix,
     * whereas MODE_CHANGE_SUCCESS and MODE_CHANGE_FAILURE below use standalone names.
     */
    FIXTURE_COMMISSIONING_FAILURE("FixtureCommissioning - Failure"),
    FIXTURE_COMMISSIONING_SUCCESS("FixtureCommissioning - Success"),
    FIREFLY_AURA_CONFIGURE_DEVICE_PORTS("FireflyAuraConfigureDevicePorts"),
    FIREFLY_PIXEL_CONFIGURE_PORTS("FireflyPixelConfigurePorts"),
    /**
     * The text here names an LED strip calibration intro, which is longer than the constant name.
     */
    FIREFLY_PIXEL_CALIBRATION_INTRO("FireflyPixelLedStripCalibrationIntro"),
    FIREFLY_PIXEL_COLOR_ORDER("FireflyPixelLedStripColorOrder"),
    FIREFLY_PAIRING_UPSELL("FireflyPairingUpsell"),
    MULTIWAY_SWITCHING_MODE("MultiwaySwitchingMode"),
    MODE_CHANGE_SUCCESS("ModeChangeSuccess"),
    MODE_CHANGE_FAILURE("ModeChangeFailure"),
    /**
     * Three remote screens share the "Remote - " prefix; these strings contain spaces, so they are
     * not valid identifiers and should be compared as whole strings.
     */
    REMOTE_SBB("Remote - SBB"),
    REMOTE_RAW_RECORDED("Remote - Raw Recorded"),
    REMOTE_CLOUD_DEVICES("Remote - Cloud Devices"),
    EDIT_REMOTE_COMMANDS("EditRemoteCommands"),
    DEVICE_SETTINGS("DeviceSettings"),
    CLOUD_DEVICE_SETTINGS("CloudDeviceSettings"),
    REMOVE_BOND("RemoveBond"),
    BRIDGE_SETTINGS("BridgeSettings"),
    TIME_AND_LOCATION("TimeAndLocation"),
    TIMEZONE("Timezone"),
    ADDRESS_AUTOCOMPLETE("AddressAutocomplete"),
    FIRMWARE_VERSION("FirmwareVersion"),
    LOCAL_FIRMWARE_UPDATE("LocalFirmwareUpdate"),
    LEGACY_FIRMWARE_UPDATE("LegacyFirmwareUpdate"),
    NETWORK_INFO("NetworkInfo"),
    ADVANCED_NETWORK_SETTINGS("AdvancedNetworkSettings"),
    CHANGE_IP("ChangeIP"),
    CHANGE_DNS("ChangeDNS"),
    CHANGE_NETWORK("ChangeNetwork"),
    CHANGE_NETWORK_SUCCESS("ChangeNetworkSuccess"),
    /**
     * Text reads FixTrackedState, which differs from the shorter constant name.
     */
    FIX_STATE("FixTrackedState"),
    MANAGE_REMOTES("ManageRemotes"),
    MANAGE_LIGHTS("ManageLights"),
    POWER_ON_BEHAVIOR("PowerOnBehavior"),
    LEARN_NEW_REMOTE("LearnNewRemote"),
    LEARN_NEW_REMOTE_SUCCESS("LearnNewRemoteSuccess"),
    PAIRING_INSTRUCTIONS("PairingInstructions"),
    PAIRING_ACTION_BUTTONS("PairingActionButtons"),
    PAIRING_BULLET_INSTRUCTIONS("PairingBulletInstructions"),
    PAIRING_FLOW_SELECTION("PairingFlowSelection"),
    PAIRING_SCAN("PairingScan"),
    PAIRING_UNKNOWN("PairingUnknown"),
    DEVICE_PAIR_UNPAIR_INSTRUCTIONS("DevicePairUnpairInstructions"),
    DEVICE_PAIR_UNPAIR_REMOTE("DevicePairUnpairRemote"),
    /**
     * The text keeps the PairUnpair wording of the two entries above even though the constant only
     * names unpairing.
     */
    DEVICE_UNPAIR_SUCCESS("DevicePairUnpairSuccess"),
    FCC_COMPLIANCE("FccCompliance"),
    SHADE_SLIDER_SETUP("ShadeSliderSetup"),
    SHADE_NATIVE_SLIDER_SETUP("ShadeNativeSliderSetup"),
    SHADE_NATIVE_SLIDER_SUCCESS("ShadeNativeSliderSuccess"),
    SHADE_SLIDER_MANUAL_CALIBRATION("ShadeSliderManualCalibration"),
    EDIT_CONTROLLER("EditController"),
    ALLEN_ROTH_POP_BATTERIES("AllenRothPopBatteries"),
    ALLEN_ROTH_PUT_BATTERIES_BACK("AllenRothPutBatteriesBack"),
    MECHO_PAIRING("MechoPairing"),
    MECHO_FOUND("MechoFound"),
    GRABER_DISCOVERY("GraberDiscovery"),
    MANAGE_SIDEKICKS("ManageSidekicks"),
    MANAGE_BOND_SIDEKICKS("ManageBondSidekicks"),
    LINK_SIDEKICK("LinkSidekick"),
    LINK_BOND_SIDEKICK("LinkBondSidekick"),
    /**
     * Link outcomes follow the same base-plus-suffix pattern as fixture commissioning.
     */
    LINK_SIDEKICK_SUCCESS("LinkSidekick - Success"),
    LINK_SIDEKICK_FAILURE("LinkSidekick - Failure"),
    EDIT_SUBTYPE("EditSubtype"),
    VIRTUAL_REMOTE_CONTROL("VirtualRemoteControl"),
    ADJUST_LIMITS_SUCCESS("AdjustLimitsSuccess"),
    SELECT_SUBTYPE("SelectSubtype"),
    LOCATION_SELECTOR("LocationSelector"),
    /**
     * A generic success screen with a bare "Success" text, distinct from the flow-specific success
     * entries elsewhere in the list.
     */
    SUCCESS("Success"),
    /**
     * The constant says device but the text says actor, so both words are needed when tracing this
     * screen.
     */
    SELECT_DEVICE("SelectActor"),
    SELECT_ACTIONS("SelectActions"),
    BOND_WEB_VIEW("BondWebView"),
    HELP("Help"),
    WIDGET_DEVICES("WidgetDevices"),
    WIDGET_CONTROLS("WidgetControls"),
    /**
     * The schedule screens sit together and share the Schedules prefix in both constant names and
     * text.
     */
    SCHEDULES_LIST("SchedulesList"),
    SCHEDULES_NEW("SchedulesNew"),
    SCHEDULES_WHEN("SchedulesWhen"),
    SCHEDULES_REPEAT("SchedulesRepeat"),
    SCHEDULES_WHAT("SchedulesWhat"),
    SCHEDULES_DEVICES("SchedulesDevices"),
    LIST_BACKUP_FILES("ListBackupFiles"),
    /**
     * Text uses the singular Group while the constant uses GROUPS.
     */
    GROUPS_CHOOSE_BOND("GroupChooseBond"),
    SELECT_GROUP_DEVICES("SelectGroupDevices"),
    SELECT_GROUP_TYPE("SelectGroupType"),
    GROUP_INFO("GroupInfo"),
    BOND_SIDEKICK_INFO("BondSidekickInfo"),
    GROUP_SETTINGS("GroupSettings"),
    GROUP_DEVICES("GroupDevices"),
    SCENES("Scenes"),
    SCENE_DETAILS("SceneDetails"),
    SCENE_DEVICES("SceneDevices"),
    SCENE_DEVICE_ACTIONS("SceneDeviceActions"),
    NEW_SCENE("NewScene"),
    MANAGE_INTEGRATIONS("ManageIntegrations"),
    TECHNOLOGY_INTEGRATION_DETAILS("TechnologyIntegrationDetails"),
    BRIDGE_DEVICE_SETUP_CHOOSE_BOND("BridgeDeviceSetupChooseBond"),
    DEVICE_PAIRING_INSTRUCTIONS("DevicePairingInstructions"),
    DEVICE_PAIRING_NEW_REMOTE("DevicePairingNewRemote"),
    FIRMWARE_UPDATE("FirmwareUpdate"),
    /**
     * The PBB entries mirror the SBB setup names earlier in the list, each with its own letter
     * prefix in the text.
     */
    PBB_SETUP_START("PBBSetupStart"),
    PBB_CONFIRM_DEVICE("PBBConfirmDevice"),
    PBB_AUTH_CONNECTION("PBBAuthConnection"),
    PBB_TEST_DEVICE("PBBTestDevice"),
    SELECT_WHO_TO_KEY_LINK("SelectWhoToKeyLink"),
    SELECT_DEVICE_TYPE_TO_KEY_LINK("SelectDeviceTypeToKeyLink"),
    SELECT_DEVICES_TO_KEY_LINK("SelectDevicesToKeyLink"),
    /**
     * The last constant has no trailing semicolon because the enum declares no members after its
     * entries; adding a property or function below would require one.
     */
    SELECT_GROUP_TO_KEY_LINK("SelectGroupToKeyLink")
}
