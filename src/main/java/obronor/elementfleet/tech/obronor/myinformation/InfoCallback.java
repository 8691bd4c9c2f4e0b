/*
 * Package-private callback that reports a string result under a key, or a dismissal.
 */
package obronor.elementfleet.tech.obronor.myinformation;

interface InfoCallback
{
    void onResult(String key, String result);

    void onDismiss();
}
