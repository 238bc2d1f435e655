/*
 * Declares JavaScript object operations: calling a method with an argument array, evaluating
 * script, and getting, setting or removing named members and indexed slots, each able to throw
 * JSException.
 */
package netscape.javascript;

interface JSO {

    public Object call(String method, Object args[]) throws JSException;

    public Object eval(String script) throws JSException;

    public Object getMember(String name) throws JSException;

    public void setMember(String name, Object value) throws JSException;

    public void removeMember(String name) throws JSException;

    public Object getSlot(int index) throws JSException;

    public void setSlot(int index, Object value) throws JSException;
}
