/*
 * Book page script, inlined by BookReaderLogic after echo.min.js. The app calls findClosestAnchor,
 * scrollToAnchor, scrollToProgress and resizeText; the page reports to the app through the
 * "BookReader" interface: scroll progress (0 to 1), text size multiplier, closest anchor, taps on
 * images and on related models, and onPageLoaded once the page and its images are loaded.
 * A related model is an element with data-related-type (e.g. "QuizGame") and data-related-id.
 */

// font size in px at multiplier 1, read from the page style once it is loaded
var baseFontSize;

function getScrollRange() {
    return Math.max(0, document.documentElement.scrollHeight - window.innerHeight);
}

function getScrollProgress() {
    var range = getScrollRange();
    return range > 0 ? Math.min(1, window.pageYOffset / range) : 0;
}

function reportScrollProgress() {
    BookReader.setCurrentScrollProgress(getScrollProgress());
}

function scrollToProgress(progress) {
    window.scrollTo(0, Math.round(progress * getScrollRange()));
    reportScrollProgress();
}

function scrollToAnchor(anchor) {
    var element = document.getElementById(anchor);
    if (element) {
        window.scrollTo(0, Math.round(element.getBoundingClientRect().top + window.pageYOffset));
    }
    reportScrollProgress();
}

// the element with an id in the book whose top is nearest to the top of the screen, or null
function findClosestAnchor() {
    var elements = document.querySelectorAll('#content [id]');
    var closest = null;
    var closestDistance = Infinity;
    for (var i = 0; i < elements.length; i++) {
        var distance = Math.abs(elements[i].getBoundingClientRect().top);
        if (distance < closestDistance) {
            closest = elements[i].id;
            closestDistance = distance;
        }
    }
    BookReader.setClosestAnchor(closest);
}

// sets the text size to the multiplier of the base size, keeping the reading position
function resizeText(multiplier) {
    var progress = getScrollProgress();
    document.body.style.fontSize = (baseFontSize * multiplier) + 'px';
    BookReader.setCurrentTextSizeMultiplier(multiplier);
    scrollToProgress(progress);
}

document.addEventListener('click', function (event) {
    for (var element = event.target; element && element.getAttribute; element = element.parentNode) {
        var type = element.getAttribute('data-related-type');
        if (type) {
            event.preventDefault();
            BookReader.showRelatedModel(type, parseInt(element.getAttribute('data-related-id'), 10));
            return;
        }
    }
    if (event.target.tagName === 'IMG') {
        // the app shows only images whose source is a book image ("garrizo_asset:/<id>")
        BookReader.showImageAsset(event.target.getAttribute('data-echo') || event.target.getAttribute('src') || '');
    }
}, false);

window.addEventListener('scroll', reportScrollProgress, false);

window.addEventListener('load', function () {
    baseFontSize = parseFloat(window.getComputedStyle(document.body).fontSize) / BookReader.getDefaultTextSizeMultiplier();
    // images written as <img data-echo="..."> load when they come near the screen
    echo.init({offsetVertical: window.innerHeight});
    BookReader.onPageLoaded();
}, false);
