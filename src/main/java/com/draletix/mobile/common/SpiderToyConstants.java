/*
 * Holds the app's shared constants in one interface: phrase keys, audio path formats, notification
 * names, model codes, link and contact strings, time spans, ratios and a JSON map from phrase keys
 * to display text. It has no methods and no state. Each String and primitive field here is a
 * compile-time constant, so classes that use one get the literal copied in when they are compiled,
 * and they must be recompiled if a value changes here.
 */
package com.draletix.mobile.common;

/**
 * Fields declared in an interface are public, static and final even without those words. Callers
 * can write SpiderToyConstants.NAME or implement the interface to use the bare names.
 */
public interface SpiderToyConstants {
    /**
     * Fill the single %s with String.format; for example "patrol" gives
     * "ActivitySelectedNotification_patrol".
     */
    public static final String ACTIVITY_SELECTED_NOTIFICATION_FORMAT = "ActivitySelectedNotification_%s";
    public static final String AK_CODE = "AK";
    public static final String ALARM_WAKE_PHRASE = "alarm.wake";
    public static final String AMDS_CODE = "AMDS";
    public static final String ASK_SPIDEY_PHRASE = "ask.spidey";
    public static final String CR_PHRASE = "crime.report";
    /**
     * Each audio path takes one %s and yields a relative path; for example "7" gives
     * "names/first/7.mp3". Names and powers each split their clips between a first and a second
     * folder.
     */
    public static final String FIRST_NAMEAUDIO_PATH = "names/first/%s.mp3";
    public static final String FIRST_POWERAUDIO_PATH = "powers/first/%s.mp3";
    /**
     * Several phrase keys here, such as stop.guard, sweep.phrase.selector and
     * lets.chat.phrase.selector, also appear as keys in PHRASE_TEXT_JSON. Renaming one here
     * without renaming it in the JSON means a lookup by the new key will no longer find its
     * display text.
     */
    public static final String GAMES_PHRASE_SELECTOR = "games.phrase.selector";
    /**
     * HELP_CENTER_URL and UCR_SUPPORT_PAGE_URL hold the same string, as do SUPPORT_CONTACT_EMAIL
     * and SUPPORT_EMAIL. They are separate constants, so editing one leaves the other unchanged.
     */
    public static final String HELP_CENTER_URL = "https://support.toymaker.example/category/hkszwovkim-spider-man";
    public static final String JOKE_SELECTOR = "joke.selector";
    public static final String LETS_CHAT_PHRASE_SELECTOR = "lets.chat.phrase.selector";
    public static final String MISSION_PHRASE_SELECTOR = "mission.phrase.selector";
    /**
     * Model codes are uppercase strings, and String.equals is case-sensitive, so "a1dx" would not
     * match MODEL_A1DX.
     */
    public static final String MODEL_A1DX = "A1DX";
    public static final String MODEL_A2DX = "A2DX";
    public static final String MODEL_P1DX = "P1DX";
    public static final String MODEL_P2DX = "P2DX";
    /**
     * Notification names are plain strings, so the sender and the receiver only match if both use
     * the same constant. A literal with a typo somewhere else would not match and would raise no
     * error.
     */
    public static final String NEW_TOY_SETUP_COMPLETE_NOTIFICATION_KEY = "kNewToySetupCompleteNotification";
    public static final String NOTIFICATION_KEY_A = "TWDTN";
    public static final String NOTIFICATION_KEY_B = "kBSUN";
    public static final String NOTIFICATION_KEY_C = "kTSUN";
    public static final String NOTIFICATION_KEY_D = "kTSEUN";
    public static final String NOTIFICATION_KEY_E = "kTTN";
    public static final String NOTIFICATION_KEY_F = "kSSUN";
    public static final String NOTIFICATION_KEY_G = "SSCN";
    public static final String NOTIFICATION_KEY_H = "TFOBLE";
    public static final String NOTIFICATION_KEY_I = "NWIN";
    public static final String NOTIFICATION_KEY_J = "NCFN";
    public static final String NOTIFICATION_KEY_K = "CAUN";
    public static final String NOTIFICATION_KEY_L = "UTN";
    public static final String NOTIFICATION_KEY_M = "ICSN";
    public static final String OAS_CODE = "OAS";
    public static final String OPS_CODE = "OPS";
    /**
     * Both pack ids hold "pack.470", so either name yields the same value.
     */
    public static final String PACK_AUDIO_ID = "pack.470";
    public static final String PACK_AUDIO_ID_ALT = "pack.470";
    public static final String PATROL_PHRASE_SELECTOR = "patrol.phrase.selector";
    public static final String PRIVACY_POLICY_URL = "https://www.toymaker.example/privacy/spiderman";
    public static final String PROFILE_ADD_EDITED_NOTIFICATION_KEY = "kProfileAddEditedNotification";
    public static final String SECOND_NAMEAUDIO_PATH = "names/second/%s.mp3";
    public static final String SECOND_POWERAUDIO_PATH = "powers/second/%s.mp3";
    public static final String STOP_GUARD_PHRASE = "stop.guard";
    public static final String STORY_PHRASE_SELECTOR = "story.phrase.selector";
    public static final String SUPPORT_CONTACT_EMAIL = "support@toymaker.example";
    public static final String SUPPORT_EMAIL = "support@toymaker.example";
    public static final String SWEEP_PHRASE_SELECTOR = "sweep.phrase.selector";
    public static final String TERMS_OF_USE_URL = "https://www.toymaker.example/terms";
    public static final String UCR_SUPPORT_PAGE_URL = "https://support.toymaker.example/category/hkszwovkim-spider-man";
    public static final String WIFI_UPDATE_SENT_KEY = "WIFI_UPDATE_SENT_KEY";
    public static final String WWM_CODE = "wwm";
    /**
     * Time spans are in milliseconds: 3600000 is 60 × 60 × 1000, 60000 is one minute and 3000 is
     * three seconds. Because the type is int, which tops out near 2147483647, multiplying
     * ONE_HOUR_MILLIS by 597 or more in int arithmetic overflows. Cast to long first for longer
     * spans.
     */
    public static final int ONE_HOUR_MILLIS = 3600000;
    public static final int PONG_TIMEOUT_MILLIS = 60000;
    public static final int POST_COMMAND_DELAY_MILLIS = 3000;
    public static final int SIZE_LIMIT_A = 8000;
    public static final int TEN_SECONDS_MILLIS = 10000;
    public static final String VOLUME_UPDATE_SENT_KEY = "VOLUME_UPDATE_SENT_KEY";
    /**
     * DEFAULT_RATIO is a double and LOW_RATIO is a float. When the float meets a double it widens
     * to 0.30000001192092896 rather than 0.3, so exact equality checks against 0.3 fail.
     */
    public static final double DEFAULT_RATIO = 0.34d;
    public static final float LOW_RATIO = 0.3f;
    public static final int DEFAULT_COUNT_A = 13;
    public static final int DEFAULT_COUNT_B = 54;
    /**
     * FIRST_INDEX is 1 and INITIAL_INDEX is 0, so the two are not interchangeable: code starting
     * from FIRST_INDEX skips position zero.
     */
    public static final int FIRST_INDEX = 1;
    public static final int INITIAL_INDEX = 0;
    /**
     * The offset is negative, so adding it lowers a value; for example 100 + (-40) gives 60.
     */
    public static final int LOW_LEVEL_OFFSET = -40;
    /**
     * MAX_PERCENT is an int, so dividing by it with int operands truncates: 34 / 100 gives 0, not
     * 0.34. Use floating-point arithmetic when a fraction is needed.
     */
    public static final int MAX_PERCENT = 100;
    // Phrase key to display text, as JSON
    public static final String PHRASE_TEXT_JSON = "{\"be.quiet\":\"Be quiet.\",\"costume.made.of\":\"What's your costume made of?\",\"costume.uncomfortable\":\"Is your costume uncomfortable?\",\"day.of.week\":\"What day is it?\",\"do.for.fun\":\"What do you do for fun?\",\"do.something\":\"Do something.\",\"do.when.im.gone\":\"What do you do when I'm gone?\",\"doing.today\":\"What are we doing?\",\"favorite.color\":\"What's your favorite color?\",\"get.your.powers\":\"How did you get your powers?\",\"give.me.update\":\"Give me an update?\",\"go.to.sleep\":\"Go to sleep.\",\"have.a.girlfriend\":\"Do you have a girlfriend?\",\"how.are.you\":\"How are you?\",\"how.do.you.work\":\"How do you work?\",\"how.old\":\"How old are you?\",\"hows.school.logic\":\"How's school?\",\"know.batman\":\"Do you know Batman?\",\"know.other.superheroes\":\"Do you know any other Super Heroes?\",\"know.peter.parker\":\"Do you know peter parker?\",\"lets.chat.phrase.selector\":\"Let's chat.\",\"like.to.shoot.webs\":\"What's it like to shoot webs?\",\"look.behind.you\":\"Look behind you.\",\"looking.good\":\"Looking good.\",\"moms.name\":\"What's your mom's name?\",\"my.super.power\":\"What's my super power?\",\"people.saved\":\"How many people have you saved?\",\"play.heroic.music\":\"Play heroic music.\",\"say.something\":\"Say something.\",\"secret.identity\":\"What's your secret identity.\",\"set.the.alarm\":\"Set the alarm.\",\"show.me.around\":\"Show me around.\",\"shut.up\":\"Shut up.\",\"spider.sense.saying\":\"What's your spider sense saying?\",\"stop.guard\":\"Stand down.\",\"sweep.phrase.selector\":\"Sweep the room.\",\"the.time.is\":\"What time is it?\",\"weather.today\":\"What's the weather like today?\",\"webbing.made.of\":\"What's your webbing made of?\",\"what.are.you\":\"What are you?\",\"what.can.i.say\":\"What can I say?\",\"what.can.we.do\":\"What can we do?\",\"what.can.you.do\":\"What can you do?\",\"what.do.you.want.to.do\":\"What do you want to do?\",\"whats.may.doing\":\"What's aunt may doing?\",\"whats.my.name\":\"What's my name?\",\"whats.up.selector\":\"What's up?\",\"where.do.you.live\":\"Where do you live?\",\"where.go.to.school\":\"Where do you go to school?\",\"where.spider.bite\":\"Where did the spider bite you?\",\"who.are.your.parents\":\"Who are your parents?\",\"who.made.costume\":\"Who made your costume?\",\"with.great.power\":\"With great power comes great responsibility.\",\"your.best.friend\":\"Who's your best friend?\",\"your.favorite.food\":\"What's your favorite food?\",\"your.favorite.superhero\":\"Who's your favorite Super Hero?\",\"current.battery.level\":\"What's your battery level?\",\"volume.down\":\"Turn the volume down.\",\"volume.up\":\"Turn the volume up.\",\"talk.about.mysterio\":\"Tell me about Mysterio.\",\"talk.about.electro\":\"Tell me about Electro.\",\"talk.about.doc.ock\":\"Tell me about Doc Ock.\",\"talk.about.kraven\":\"Tell me about Kraven.\",\"talk.about.lizard\":\"Tell me about Lizard.\",\"talk.about.venom\":\"Tell me about Venom.\",\"talk.about.vulture\":\"Tell me about Vulture.\",\"talk.about.carnage\":\"Tell me about Carnage.\",\"whos.green.goblin\":\"Tell me about Green Goblin.\",\"know.harry.osborn\":\"Do you know Harry Osborn?\",\"hows.aunt.may\":\"How is Aunt May?\",\"hows.uncle.ben\":\"How is Uncle Ben?\",\"know.avengers\":\"Do you know the Avengers?\",\"know.iron.man\":\"Do you know Iron Man?\",\"know.tony.stark\":\"Do you know Tony Stark?\",\"know.thor\":\"Do you know Thor?\",\"know.captain.america\":\"Do you know Captain America?\",\"know.black.widow\":\"Do you know Black Widow?\",\"know.hawkeye\":\"Do you know Hawkeye?\",\"know.hulk\":\"Do you know Hulk?\",\"know.bruce.banner\":\"Do you know Bruce Banner?\",\"know.black.panther\":\"Do you know Black Panther?\",\"know.winter.soldier\":\"Do you know the Winter Soldier?\",\"talk.about.j.jonah\":\"Tell me about J. Jonah Jameson.\"}";
}
