package yo.host.ui.landscape.viewmodel.state

/** The state of a task a view model runs for its view, e.g. posting a comment. */
enum class TaskStatus {
    PROGRESS, SUCCESS, ERROR
}
