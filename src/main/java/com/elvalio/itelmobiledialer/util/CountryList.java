/*
 * Static country table that turns an ISO country code into a dialling code and a flag: indexOfIso
 * finds the position of a code, and that index then reads dialCodes and flagIcons. The three
 * arrays are parallel, so an entry that is added, removed or moved in one must change in all of
 * them at the same index.
 */
package com.elvalio.itelmobiledialer.util;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.util.Arrays;

/**
 * Countries with their ISO 3166 codes and dialling codes (without "+"), in parallel arrays:
 * index i of isoCodes, dialCodes and flagIcons is one country. Countries that share a dialling
 * code (e.g. "1") each have their own entry.
 */
public final class CountryList {

    /**
     * Order matters: entry i here must be the same country as dialCodes[i]; for example "au" is at
     * index 12 and dialCodes[12] is "61".
     */
    private static final String[] isoCodes = {
            "af", "al", "dz", "as", "ad", "ao", "ai", "aq", "ag", "ar", "am", "aw",
            "au", "at", "az", "bs", "bh", "bd", "bb", "by", "be", "bz", "bj", "bm",
            "bt", "bo", "ba", "bw", "br", "io", "vg", "bn", "bg", "bf", "bi", "kh",
            "cm", "ca", "cv", "ky", "cf", "td", "cl", "cn", "cx", "cc", "co", "km",
            "ck", "cr", "hr", "cu", "cw", "cy", "cz", "cd", "dk", "dj", "dm", "do",
            "tl", "ec", "eg", "sv", "gq", "er", "ee", "et", "fk", "fo", "fj", "fi",
            "fr", "pf", "ga", "gm", "ge", "de", "gh", "gi", "gr", "gl", "gd", "gu",
            "gt", "gg", "gn", "gw", "gy", "ht", "hn", "hk", "hu", "is", "in", "id",
            "ir", "iq", "ie", "im", "il", "it", "ci", "jm", "jp", "je", "jo", "kz",
            "ke", "ki", "xk", "kw", "kg", "la", "lv", "lb", "ls", "lr", "ly", "li",
            "lt", "lu", "mo", "mk", "mg", "mw", "my", "mv", "ml", "mt", "mh", "mr",
            "mu", "yt", "mx", "fm", "md", "mc", "mn", "me", "ms", "ma", "mz", "mm",
            "na", "nr", "np", "nl", "nc", "nz", "ni", "ne", "ng", "nu", "kp", "mp",
            "no", "om", "pk", "pw", "ps", "pa", "pg", "py", "pe", "ph", "pn", "pl",
            "pt", "pr", "qa", "cg", "re", "ro", "ru", "rw", "bl", "sh", "kn", "lc",
            "mf", "pm", "vc", "ws", "sm", "st", "sa", "sn", "rs", "sc", "sl", "sg",
            "sx", "sk", "si", "sb", "so", "za", "kr", "ss", "es", "lk", "sd", "sr",
            "sj", "sz", "se", "ch", "sy", "tw", "tj", "tz", "th", "tg", "tk", "to",
            "tt", "tn", "tr", "tm", "tc", "tv", "vi", "ug", "ua", "ae", "gb", "us",
            "uy", "uz", "vu", "va", "ve", "vn", "wf", "eh", "ye", "zm", "zw", "ax",
            "bq", "gf", "gp", "mq", "nf"
    };

    /**
     * Dialling codes repeat, so a code does not lead back to one country: "61" sits at indexes 12,
     * 44 and 45, and "44" belongs to several entries including "gb" and "gg".
     */
    public static String[] dialCodes = {
            "93", "355", "213", "1684", "376", "244", "1264", "672", "1268", "54", "374", "297",
            "61", "43", "994", "1242", "973", "880", "1246", "375", "32", "501", "229", "1441",
            "975", "591", "387", "267", "55", "246", "1284", "673", "359", "226", "257", "855",
            "237", "1", "238", "1345", "236", "235", "56", "86", "61", "61", "57", "269",
            "682", "506", "385", "53", "599", "357", "420", "243", "45", "253", "1767", "1809",
            "670", "593", "20", "503", "240", "291", "372", "251", "500", "298", "679", "358",
            "33", "689", "241", "220", "995", "49", "233", "350", "30", "299", "1473", "1671",
            "502", "44", "224", "245", "592", "509", "504", "852", "36", "354", "91", "62",
            "98", "964", "353", "44", "972", "39", "225", "1876", "81", "44", "962", "7",
            "254", "686", "383", "965", "996", "856", "371", "961", "266", "231", "218", "423",
            "370", "352", "853", "389", "261", "265", "60", "960", "223", "356", "692", "222",
            "230", "262", "52", "691", "373", "377", "976", "382", "1664", "212", "258", "95",
            "264", "674", "977", "31", "687", "64", "505", "227", "234", "683", "850", "1670",
            "47", "968", "92", "680", "970", "507", "675", "595", "51", "63", "64", "48",
            "351", "1787", "974", "242", "262", "40", "7", "250", "590", "290", "1869", "1758",
            "590", "508", "1784", "685", "378", "239", "966", "221", "381", "248", "232", "65",
            "1721", "421", "386", "677", "252", "27", "82", "211", "34", "94", "249", "597",
            "47", "268", "46", "41", "963", "886", "992", "255", "66", "228", "690", "676",
            "1868", "216", "90", "993", "1649", "688", "1340", "256", "380", "971", "44", "1",
            "598", "998", "678", "379", "58", "84", "681", "212", "967", "260", "263", "358",
            "599", "594", "590", "596", "672"
    };

    /** One flag per country; a single placeholder image stands for every flag. */
    public static int[] flagIcons = new int[dialCodes.length];

    static {
        // Field initialisers run in source order, so dialCodes is already filled when flagIcons is
        // sized; this block then puts the same drawable into every slot once, at class load.
        Arrays.fill(flagIcons, R.drawable.util_flag);
    }

    /** Index of the country with this ISO code (any case), or -1. */
    public static int indexOfIso(String iso) {
        // Null matches nothing and gives -1 instead of throwing.
        if (iso == null)
            return -1;
        // A linear scan that returns the first match; equalsIgnoreCase lets "US" find "us" at
        // index 227, whose dial code is "1".
        for (int i = 0; i < isoCodes.length; i++) {
            if (isoCodes[i].equalsIgnoreCase(iso))
                return i;
        }
        // Unknown codes give -1, which callers must check before indexing dialCodes or flagIcons.
        return -1;
    }
}
