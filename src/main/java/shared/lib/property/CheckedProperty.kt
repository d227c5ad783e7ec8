package shared.lib.property

/** A choice in a list of radio rows: its title, an optional HTML summary and whether it is checked. */
class CheckedProperty(val title: String, val summary: String?, var checked: Boolean = false)
