// Highlights the text being searched on a book page (used by the reader below API 19).
var hlMarks = [];
var hlIndex = -1;

function clearHilite() {
    for (var i = 0; i < hlMarks.length; i++) {
        var m = hlMarks[i];
        m.parentNode.replaceChild(document.createTextNode(m.textContent), m);
    }
    hlMarks = [];
    hlIndex = -1;
    document.body.normalize();
}

function markNode(node, word) {
    if (node.nodeType == 3) {
        var pos = node.data.toLowerCase().indexOf(word);
        if (pos >= 0) {
            var match = node.splitText(pos);
            match.splitText(word.length);
            var span = document.createElement('span');
            span.style.backgroundColor = 'yellow';
            span.appendChild(match.cloneNode(true));
            match.parentNode.replaceChild(span, match);
            hlMarks.push(span);
            return 1;
        }
    } else if (node.nodeType == 1 && node.childNodes && !/(script|style)/i.test(node.tagName)) {
        for (var i = 0; i < node.childNodes.length; i++) {
            i += markNode(node.childNodes[i], word);
        }
    }
    return 0;
}

function showMark(step) {
    if (hlMarks.length == 0) return;
    if (hlIndex >= 0) hlMarks[hlIndex].style.backgroundColor = 'yellow';
    hlIndex = (hlIndex + step + hlMarks.length) % hlMarks.length;
    hlMarks[hlIndex].style.backgroundColor = 'orange';
    hlMarks[hlIndex].scrollIntoView();
}

function start(text) {
    clearHilite();
    if (text && text.length > 0) {
        markNode(document.body, text.toLowerCase());
        showMark(1);
    }
}

function scrollDown(text) {
    if (hlMarks.length == 0) start(text); else showMark(1);
}

function scrollUp(text) {
    if (hlMarks.length == 0) start(text); else showMark(-1);
}
