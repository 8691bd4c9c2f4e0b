/*
 * Callback that receives a list of periods together with an int tax year.
 */
package obronor.elementfleet.tech.obronor.addtrip;

import java.util.List;

interface MonthSelectionListener {

    void onMonthSelected(List <TaxYearPeriod> monthList, int taxYear);
}
