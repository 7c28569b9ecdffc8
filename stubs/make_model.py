# Stand-in for the trained pipe detector, which can't be had here: writes src/main/assets/best.onnx,
# a fixed graph. Input "images" [1,3,640,640]; output [1,5,25600]: cx, cy, w, h, score per 4x4 cell.
# A round light spot gives several cells nearly its box, so NMS leaves one.
import os
import numpy as np
import onnx
from onnx import TensorProto, helper as h, numpy_helper

nodes, consts = [], {}


def c(value, dtype=np.float32):
    key = (repr(value), dtype)
    if key not in consts:
        consts[key] = numpy_helper.from_array(np.asarray(value, dtype), f"c{len(consts)}")
    return consts[key].name


def op(kind, *inputs, out=None, **attrs):
    out = out or f"t{len(nodes)}"
    nodes.append(h.make_node(kind, list(inputs), [out], **attrs))
    return out


def ramp(x, at0, at1):
    # 0 at at0, 1 at at1, clipped
    return op("Clip", op("Mul", op("Sub", x, c(at0)), c(1 / (at1 - at0))), c(0), c(1))


def unsqueeze(x, *axes):
    return op("Unsqueeze", x, c(list(axes), np.int64))


cell = op("AveragePool", op("ReduceMean", "images", axes=[1]), kernel_shape=[4, 4], strides=[4, 4])
# Ground: openings by 19-cell lines across and down; spots rise above it, long strips do not.
openings = []
for k in ([1, 19], [19, 1]):
    pads = [k[0] // 2, k[1] // 2] * 2
    low = op("Neg", op("MaxPool", op("Neg", cell), kernel_shape=k, pads=pads))
    openings.append(op("MaxPool", low, kernel_shape=k, pads=pads))
mask = ramp(op("Sub", cell, op("Max", *openings)), 0.1, 0.3)

# Mask moments in a circle of radius 11.5 cells; "core" is that less its 2-cell rim.
u = op("Range", c(-11.0), c(12.0), c(1.0))
ux, uy = unsqueeze(u, 0), unsqueeze(u, 1)
rr = op("Add", op("Mul", ux, ux), op("Mul", uy, uy))
disc = op("Cast", op("Less", rr, c(11.5 ** 2)), to=TensorProto.FLOAT)
core = op("Cast", op("Less", rr, c(9.5 ** 2)), to=TensorProto.FLOAT)
kernels = [disc, op("Mul", ux, disc), op("Mul", uy, disc), op("Mul", rr, disc), core]
kernel = op("Concat", *[unsqueeze(k, 0, 1) for k in kernels], axis=0)
moments = op("Conv", mask, kernel, pads=[11] * 4)
nodes.append(h.make_node("Split", [moments], ["area", "sx", "sy", "srr", "core"], axis=1))

area = op("Add", "area", c(1e-3))
offx, offy = op("Div", "sx", area), op("Div", "sy", area)
off2 = op("Add", op("Mul", offx, offx), op("Mul", offy, offy))
# Spread about the centroid against a disc's of the same area: 1 for a disc, more otherwise.
roundness = op("Mul", op("Div", op("Sub", op("Div", "srr", area), off2), area), c(2 * np.pi))
diameter = op("Sqrt", op("Mul", "area", c(4 / np.pi)))
# Gates: big enough, alone (the band empty), centred near the cell, round.
big, alone = ramp(diameter, 5, 7), ramp(op("Sub", "area", "core"), 3, 0)
score = op("Mul", op("Mul", big, alone), op("Mul", ramp(off2, 4, 0), ramp(roundness, 1.25, 1)))

ax = op("Range", c(0.5), c(160.0), c(1.0))
cx = op("Mul", op("Add", offx, ax), c(4.0))
cy = op("Mul", op("Add", offy, unsqueeze(ax, 1)), c(4.0))
size = op("Mul", diameter, c(4.0))
boxes = op("Concat", cx, cy, size, size, score, axis=1)
op("Reshape", boxes, c([1, 5, 160 * 160], np.int64), out="output0")

graph = h.make_graph(
    nodes, "stand_in",
    [h.make_tensor_value_info("images", TensorProto.FLOAT, [1, 3, 640, 640])],
    [h.make_tensor_value_info("output0", TensorProto.FLOAT, [1, 5, 160 * 160])], list(consts.values()))
model = h.make_model(graph, opset_imports=[h.make_opsetid("", 13)], ir_version=7)
onnx.checker.check_model(model)
onnx.save(model, os.path.join(os.path.dirname(__file__), "..", "src", "main", "assets", "best.onnx"))
