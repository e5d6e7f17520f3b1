/*
 * One FAQ entry with a question and an answer. open starts false and is toggled by the click
 * handler in CustomerServiceActivity.
 */
package cc.dordenix.chirp.use.entity;

/**
 * 常见问题: 问题, 答案, 是否展开
 */
public class CustomerServiceInfo {

    private String title;
    private String answer;
    private boolean open;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
