/*
 * Callback the HTTP tasks call when they finish, passing their class name and their result.
 */
package online.peldavel.tasks;

public interface OnTaskComplete {
    void onTaskComplete(String origem, Object response);
}
