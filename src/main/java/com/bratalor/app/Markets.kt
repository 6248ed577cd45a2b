/*
 * Defines the fixed list of markets and finds one by id. Each ZIP list is a numeric range with
 * skipped values removed, followed by extra codes.
 */
package com.bratalor.app

object Markets {
    /**
     * Turns each integer from a to b inclusive, except those in skip, into a string left-padded
     * with zeros to five digits; for example, 77003 gives "77003" and 501 would give "00501".
     */
    private fun range(a: Int, b: Int, skip: Set<Int>): List<String> =
        (a..b).filter { it !in skip }.map { it.toString().padStart(5, '0') }

    /**
     * The Houston range covers 97 values, and 4 of them are skipped, which leaves 93 before the 15
     * extras are added.
     */
    val all = listOf(
        Market("houston", "Houston", "Harris", 40,
            range(77003, 77099, skip = setOf(77010, 77011, 77046, 77052)) + listOf(
                "77338", "77339", "77346", "77373", "77375", "77377", "77379", "77388",
                "77396", "77429", "77433", "77449", "77450", "77493", "77494"
            ),
            listOf("713", "281", "832", "346"),
            "Harris Central Appraisal District", "https://hcad.org/"),
        Market("dallas", "Dallas", "Dallas", 30,
            range(75201, 75254, skip = setOf(75221, 75222, 75250)) + listOf(
                "75287", "75006", "75007", "75019", "75038", "75039", "75040", "75041",
                "75042", "75043", "75044", "75060", "75061", "75062", "75063", "75080",
                "75081", "75082", "75088", "75089", "75104", "75115", "75116", "75134",
                "75137", "75141", "75146", "75149", "75150", "75154", "75159", "75172",
                "75180", "75181", "75182"
            ),
            listOf("214", "469", "972", "945"),
            "Dallas Central Appraisal District", "https://www.dallascad.org/"),
        Market("austin", "Austin", "Travis", 30,
            range(78701, 78759, skip = setOf(78708, 78709, 78710, 78711, 78713, 78714,
                78715, 78716, 78718, 78720, 78755)) + listOf(
                "78610", "78613", "78617", "78641", "78645", "78652", "78653", "78660",
                "78664", "78669", "78681"
            ),
            listOf("512", "737"),
            "Travis Central Appraisal District", "https://traviscad.org/"),
    )

    /**
     * Returns the first market whose id matches exactly, case included, or null if none matches.
     */
    fun byId(id: String): Market? = all.firstOrNull { it.id == id }
}
