// Stand-in for the MaterialShowcaseView library (uk.co.deanwild:materialshowcaseview), which is not served here,
// as SpeedDialFragment uses it. Only the members the app calls.
package uk.co.deanwild.materialshowcaseview;

public interface IShowcaseListener {
    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(MaterialShowcaseView showcaseView);
}
