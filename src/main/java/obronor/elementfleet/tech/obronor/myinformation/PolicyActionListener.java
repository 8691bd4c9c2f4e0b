/*
 * Callback contract for the policy list: PolicyAdapter calls onPolicyDownload with a row's policy
 * and hands the same listener on to MyInfoPolicyFragment.
 */
package obronor.elementfleet.tech.obronor.myinformation;

/************************************************************************************************                                                                                                *
 *      * Interface:         PolicyActionListener                                                                                                *
 *      *                                                                                                *
 *      * Description:   An interface to notify download and refresh                                                                                                *
 *      *************************************************************************************************/
interface PolicyActionListener {
    /**
     * PolicyAdapter calls this only with a non-null policy, taken from the tag on an acknowledged
     * row's download icon.
     */
    void onPolicyDownload(PolicyModel policy);
    void onRefresh();
}
