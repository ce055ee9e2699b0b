/*
 * No-argument handler that calls the view model's stopTeamDiscussion.
 */
package com.nordarel.tt

internal class StopTeamDiscussionAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.stopTeamDiscussion()
    }
}
