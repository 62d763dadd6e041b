/*
 * Holds one page of ThreadList entries, an int next value and a Tag array; each stays null or 0
 * until set.
 */
package obvetra.application.evvolin.backend.model.Thread;

public class ThreadListResult {
    int next;
    ThreadList[] list;
    Tag[] tags;

    public int getNext() {
        return next;
    }

    public ThreadList[] getList() {
        return list;
    }

    public void setNext(int next) {
        this.next = next;
    }

    public void setList(ThreadList[] list) {
        this.list = list;
    }

    public Tag[] getTags() {
        return tags;
    }

    public void setTags(Tag[] tags) {
        this.tags = tags;
    }
}
